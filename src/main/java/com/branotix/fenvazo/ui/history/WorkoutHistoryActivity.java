/*
 * Reads a date, a page ordinal, a category, an attribute id and a focus range from the intent, and
 * builds the inspect fragment from them. The fragment is created only when the container is empty,
 * so one restored after recreation is kept. Up first offers the event to the attached fragments
 * when the back stack is non-empty, then pops one entry, or finishes when nothing is left to pop.
 * The back key finishes directly.
 */
package com.branotix.fenvazo.ui.history;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.inspect.InspectAttr;

import com.branotix.fenvazo.ui.inspect.InspectController;
import logging.Logger;

import java.util.List;

/**
 * Hosts one InspectController built from the intent extras. On leaving, it returns that fragment's
 * current date, page and category.
 */
public class WorkoutHistoryActivity extends FragmentActivity {
	private static final String LOG_TAG = WorkoutHistoryActivity.class.getSimpleName();
	
	/**
	 * These fields are filled only from the intent extras and are never saved in the instance
	 * state.
	 */
	private long date;
	private int categoryId;
	private InspectAttr.PageType page;
	private long focusBegin, focusEnd;
	private int attrId;
	
	private View titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log(LOG_TAG, "onCreate savedInstanceState = " + savedInstanceState);
		setContentView(2131427359);
		
		// get bundle
		Bundle bundle = getIntent().getExtras();
        // Without extras, every field keeps its default: 0 for numbers and null for page.
        if (null != bundle) {
		    this.date = bundle.getLong("date");
            int pageId = bundle.getInt("pageId");
            // pageId is an ordinal. A missing key gives 0, the first constant, and a value outside
            // the enum's range throws.
            this.page = InspectAttr.PageType.values()[pageId];
		    this.categoryId = bundle.getInt("categoryId");
            this.attrId = bundle.getInt("attrId");
            this.focusBegin = bundle.getLong("focusBegin");
            this.focusEnd = bundle.getLong("focusEnd");
        }
		
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        this.getActionBar().setHomeButtonEnabled(true);
        
		FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.container);
        
        // After recreation the fragment manager has already restored the fragment, so a new one is
        // built only on first creation.
        if(fragment == null) {
        	fragment = InspectController.newInstance(categoryId, 3, date, attrId, focusBegin, focusEnd);
        	fm.beginTransaction().replace(R.id.container, fragment).commit();
        }
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Passes the result to every attached fragment. Exceptions are swallowed, so one failing
        // fragment doesn't stop the rest or the super call.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(fragments != null){
            for(Fragment fragment : fragments){
                try{
                    fragment.onActivityResult(requestCode, resultCode, intent);
                }
                catch (Exception e) {

                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are inflated, yet returning true still lets the menu display.
		return true;
	}
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onStop() {
    	Logger.log(LOG_TAG, "onStop");
    	super.onStop();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Finishes at once, without popping the fragment back stack the way Up does.
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
    		finishWithResult();
    		return true;
    	}
    	else
    		return super.onKeyDown(keyCode, event);
    }

    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int nItemId = item.getItemId();
		if (nItemId == android.R.id.home) {
			FragmentManager fm = getSupportFragmentManager();
			// Fragments are asked only when the back stack has entries. The first one that returns
			// true takes the event, and one that throws is skipped.
			if(fm.getBackStackEntryCount() > 0) {
				List<Fragment> fragments = fm.getFragments();
				if(fragments != null) {
					for(int i = 0; i < fragments.size(); i++) {
						Fragment fragment = fragments.get(i);
						try{
							if(fragment.onOptionsItemSelected(item))
								return true;
						}
						catch (Exception e) {

						}
					}
				}
			}
			
			// With no entry to pop, Up leaves the screen and returns the result.
			if(!popBackStack())
				finishWithResult();
			return true;
        }
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Always RESULT_OK. The extras stay empty when the container holds anything other than
	 * InspectController.
	 */
	private void finishWithResult() {
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.container);
        // instanceof is also false for an empty container, which leaves the bundle empty.
        if(fragment instanceof InspectController) {
			InspectController f = (InspectController)fragment;
			bundle.putLong("date", f.date);
			// Stored as an ordinal, the same form onCreate turns back into a PageType with
			// values()[pageId].
			bundle.putInt("pageId", f.pageType.ordinal());
			bundle.putInt("categoryId", f.categoryId);
        }
        resultIntent.putExtras(bundle);
        setResult(RESULT_OK, resultIntent);
        finish();
	}
	
	/**
	 * Returns true after scheduling a pop and refreshing the menu, or false when the stack is
	 * empty.
	 */
	public boolean popBackStack() {
		FragmentManager fm = getSupportFragmentManager();
		if(fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
			invalidateOptionsMenu();
			return true;
		}
		else
			return false;
	}

	/**
	 * A true bMode hides the standard title, logo and up arrow. A non-empty title becomes a
	 * horizontally centered custom view that is shown in either mode.
	 */
	public void setActionBarMode(boolean bMode, String title) {
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(!bMode);
        actionBar.setDisplayShowTitleEnabled(!bMode);
        actionBar.setDisplayUseLogoEnabled(!bMode);
        actionBar.setDisplayHomeAsUpEnabled(!bMode);
        actionBar.setIcon(bMode ? 2131165292 : 2131165617);
        if(title != null && title.length() > 0) {
            LayoutInflater inflater = getLayoutInflater();
            titleView = inflater.inflate(2131427614, null);
            ((TextView) titleView).setText(title);
            actionBar.setCustomView(titleView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT));

            // center the custom title horizontally
            ActionBar.LayoutParams layoutParams = (ActionBar.LayoutParams) titleView.getLayoutParams();
            int nGravity = layoutParams.gravity;
            // Clears only the horizontal gravity bits and keeps any vertical gravity.
            nGravity &= ~ Gravity.HORIZONTAL_GRAVITY_MASK;
            nGravity |= Gravity.CENTER_HORIZONTAL;
            layoutParams.gravity = nGravity;

            actionBar.setCustomView(titleView ,layoutParams);

            actionBar.setDisplayShowCustomEnabled(true);
        }
	}
}
