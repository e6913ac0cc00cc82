/*
 * Hosts the care binding wizard. It sets the screen layout that holds the wizard fragment and
 * replaces the action bar with a centered custom header whose close button is hidden. It also
 * swallows the back key, so the wizard ends only through finishWithResult, which the fragment
 * calls.
 */
package com.branotix.fenvazo.ui.settings;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.branotix.fenvazo.R;

public class BindCareWizardActivity extends FragmentActivity {
  private BindCareWizardFragment wizardFragment;

  private void configureActionBar() {
    View customView = getLayoutInflater().inflate(R.layout.header_bind_care_view, null);
    Button closeButton = customView.findViewById(R.id.wizardCloseButton);
    closeButton.setVisibility(View.GONE);

    ActionBar bar = getActionBar();
    ActionBar.LayoutParams params = new ActionBar.LayoutParams(
      ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
    // Clears only the horizontal gravity bits and then sets centering, so any vertical gravity in
    // the params stays as it was.
    params.gravity &= ~Gravity.HORIZONTAL_GRAVITY_MASK;
    params.gravity |= Gravity.CENTER_HORIZONTAL;
    bar.setCustomView(customView, params);
    bar.setDisplayShowCustomEnabled(true);
    bar.setDisplayShowTitleEnabled(false);
    bar.setDisplayShowHomeEnabled(false);
    bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0163BC")));
  }

  /**
   * Returns an empty Intent, so the caller receives only the result code and no extras.
   */
  public void finishWithResult(int result) {
    Intent intent = new Intent();
    setResult(result, intent);
    finish();
  }

  public BindCareWizardFragment findWizardFragment() {
    FragmentManager fm = getSupportFragmentManager();
    BindCareWizardFragment wizardFragment =
      (BindCareWizardFragment) fm.findFragmentById(R.id.fragContainer);
    return wizardFragment;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_bind_care);

    configureActionBar();
    invalidateOptionsMenu();

    // Null unless the layout set above places a wizard fragment in fragContainer.
    wizardFragment = findWizardFragment();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // consume the event, prevent exit
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }
}
