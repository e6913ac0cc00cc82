/*
 * Runs the two-page pairing wizard: the first page shows a pairing code with a countdown, and the
 * second shows instructions. Next on the first page asks the server for a key, and a successful
 * reply shows its digits and restarts a countdown of countdownSeconds that updates once a second.
 * While the fragment is resumed, a push receiver waits for a "pair" command with result 0, which
 * moves to the next page and stops the countdown. Next on the last page finishes the host activity
 * with RESULT_OK, and Cancel finishes it with RESULT_CANCELED.
 */
package com.branotix.fenvazo.ui.settings;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.fitness.UserProfile;
import app.heartrate.MessageDialog;
import util.NetworkUtils;

import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiError;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiResponse;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.PushMessageReceiver2;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BindCareWizardFragment extends Fragment {
  private final static String TAG = BindCareWizardFragment.class.getSimpleName();
  /**
   * Set from the server reply and passed to the code page when the view is built.
   */
  public int pairingKey;
  private View rootView;
  private Button nextButton;
  private Button cancelButton;

  private WizardPagerAdapter pagerAdapter;
  private ViewPager viewPager;
  private InstructionFragment instructionFragment;
  private BindCodeDisplayFragment pairingFragment;
  private PushMessageReceiver2 statusReceiver;
  private FrameLayout overlay;

  private Handler handler = new Handler();
  /**
   * Length of the countdown in seconds, also sent with the key request.
   */
  public int countdownSeconds = 180;
  private long startTime; // milliseconds
  /**
   * Each tick computes the remaining time from startTime rather than counting down, so late ticks
   * add no drift. Example: 125.4 s after the start, elapsed is 125 and the page shows 55; at 180 s
   * or later it shows -1 and posts no further tick.
   */
  private Runnable countdownTask = new Runnable() {
    @Override
    public void run() {
      long elapsed = (System.currentTimeMillis() - startTime) / 1000;
      long remain = countdownSeconds - elapsed;
      if (remain <= 0) {
        stopCountdown();
        pairingFragment.showValue(-1);
      } else {
        pairingFragment.showValue((int) (countdownSeconds - elapsed));
        handler.postDelayed(countdownTask, 1000);
      }
    }
  };

  /**
   * Removing pending ticks first keeps a restart from running two tick chains at once; the first
   * tick comes one second after the full value is shown.
   */
  private void startCountdown() {
    pairingFragment.showValue(countdownSeconds);
    startTime = System.currentTimeMillis();
    handler.removeCallbacks(countdownTask);
    handler.postDelayed(countdownTask, 1000);
  }

  private void stopCountdown() {
    handler.removeCallbacks(countdownTask);
  }

  private void startPairing() {
    requestPairingKey(false);
  }

  /**
   * When the fragment is detached, getActivity is null and nothing happens.
   */
  private void finishWizard(int result) {
    BindCareWizardActivity activity = (BindCareWizardActivity) getActivity();
    if (getActivity() instanceof BindCareWizardActivity) {
      activity.finishWithResult(result);
    }
  }

  public static BindCareWizardFragment findWizard(FragmentManager fm) {
    final BindCareWizardFragment wizardFragment =
      (BindCareWizardFragment) fm.findFragmentById(R.id.fragContainer);
    return wizardFragment;
  }

  /**
   * Current page index plus offset, not clamped; from the last page, index 1, an offset of 1 gives
   * 2.
   */
  private int relativePage(int offset) {
    return viewPager.getCurrentItem() + offset;
  }

  /**
   * Also hides the overlay and resets the button label to the button_next string.
   */
  private void goToPage(int page) {
    viewPager.setCurrentItem(page);
    overlay.setVisibility(View.GONE);
    nextButton.setText(getString(R.string.button_next));
  }

  /**
   * False when no profile is stored or the user is not logged in.
   */
  private boolean isPairingAvailable() {
    UserProfile profile = UserProfile.load(getContext());
    return (profile != null) ? profile.isLoggedIn() : false;
  }

  /**
   * The null check keeps repeated onResume calls from registering twice; onPause unregisters and
   * clears the field so the next resume registers again.
   */
  private void registerStatusReceiver() {
    if (statusReceiver == null) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(PushMessageReceiver2.ACTION_RECEIVER);
      intentFilter.addCategory("android.intent.category.DEFAULT");
      intentFilter.setPriority(100);

      statusReceiver = new PushMessageReceiver2(new PushMessageReceiver2.PushMessageListener() {
        @Override
        public void onResultCommand(String command, long result,
                                    UserProfile.PushMessage2 message) {
          // Other commands and non-zero results are ignored, so the wizard stays on the current
          // page.
          if (command.equalsIgnoreCase("pair")) {
            if (result == 0) {
              int page = relativePage(1);
              goToPage(page);
              stopCountdown();
            }
          }
        }
      });

      getActivity().registerReceiver(statusReceiver, intentFilter);
    }
  }

  /**
   * Picks the message in steps: first a generic text with the code, such as the generic message
   * followed by (42), then specific texts for -1 and 1000, and last the no-connection text, which
   * replaces any of them when the network is down. Does nothing when the fragment has no context.
   */
  private void showBindError(int errorCode, final int requestId) {
    if (getContext() != null) {
      String errorMsg = String.format("%s (%d)", getString(R.string.bind_care_error_generic), errorCode);

      switch (errorCode) {
        case -1: {
          errorMsg = getString(R.string.bind_care_error_server);
          break;
        }
        case 1000: {
          errorMsg = getString(R.string.bind_care_error_sign_in);
          break;
        }
      }

      if (!NetworkUtils.isNetworkAvailable(getContext())) {
        errorMsg = getString(R.string.bind_care_error_no_connection);
      }

      final FragmentManager fm = getChildFragmentManager();
      // Looked up by tag so only one error dialog shows at a time; a second error while it is open
      // is dropped.
      MessageDialog errorDialog =
        (MessageDialog) fm.findFragmentByTag("DIALOG_BIND_ERROR_MSG");

      if (errorDialog == null) {
        errorDialog = MessageDialog.newInstance(requestId, R.drawable.dialog_icon_warning,
          getString(R.string.bind_care_error_title), errorMsg,
          getString(android.R.string.ok), null);
        errorDialog.show(fm, "DIALOG_BIND_ERROR_MSG");
      }
    }
  }

  private void unregisterStatusReceiver() {
    if (statusReceiver != null) {
      getActivity().unregisterReceiver(statusReceiver);
      statusReceiver = null;
    }
  }

  /**
   * With checkAvailable false, as from startPairing, the login check is skipped.
   */
  public void requestPairingKey(boolean checkAvailable) {
    if (checkAvailable && !isPairingAvailable()) {
      return;
    }

    ApiRequest request = ApiClient.createPairingKeyRequest(countdownSeconds, new ApiRequest.ResponseCallback() {
      @Override
      public void onResponse(ApiResponse resp) {
        ApiError error = resp.getError();

        if (error == null) {
          JSONObject json = resp.getJson();
          try {
            // A non-zero result changes nothing; on 0, the old countdown stops, the new key's
            // digits are shown and a fresh countdown starts.
            if (json.getLong("result") == 0) {
              stopCountdown();

              String key = json.getString("pairing_key");
              pairingKey = Integer.valueOf(key).intValue();
              pairingFragment.showDigits(pairingKey);
              startCountdown();
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          int errorCode = error.code;
          // 1310 is passed to the dialog as its request id.
          showBindError(errorCode, 1310);
        }
      }
    });

    // A null request sends nothing and shows no error.
    if (request != null) {
      request.execute();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    setHasOptionsMenu(true);

    rootView = inflater.inflate(R.layout.fragment_care_wizard, container, false);
    rootView.setFocusableInTouchMode(true);
    rootView.requestFocus();

    overlay = rootView.findViewById(R.id.overlay);

    nextButton = (Button) rootView.findViewById(R.id.nextButton);
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // From page 0 this gives 1 and requests a key; from page 1 it gives 2 and finishes with
        // RESULT_OK.
        int page = relativePage(1);
        if (page == 2) {
          finishWizard(Activity.RESULT_OK);
        } else {
          startPairing();
        }
      }
    });

    cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        stopCountdown();
        finishWizard(Activity.RESULT_CANCELED);
      }
    });

    // Built with the current pairingKey, which is 0 until a reply sets it.
    pairingFragment = BindCodeDisplayFragment.newInstance(pairingKey);
    instructionFragment = InstructionFragment.newInstance();
    pagerAdapter = new WizardPagerAdapter(getChildFragmentManager(), pairingFragment,
      instructionFragment);
    viewPager = (ViewPager) rootView.findViewById(R.id.wizardPager);
    viewPager.setAdapter(pagerAdapter);

    return rootView;
  }

  @Override
  public void onDestroy() {
    stopCountdown();
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    unregisterStatusReceiver();
  }

  @Override
  public void onResume() {
    super.onResume();
    registerStatusReceiver();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * Serves a fixed list of pages. getCount returns its size (2), and getItem returns the page at a
   * position.
   */
  private class WizardPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    private ArrayList<Fragment> pages = new ArrayList<Fragment>();

    public WizardPagerAdapter(FragmentManager fm,
                              BindCodeDisplayFragment pairingPage, InstructionFragment instructionPage) {
      super(fm);
      pages.add(pairingPage);
      pages.add(instructionPage);
    }

    @Override
    public int getCount() {
      return pages.size();
    }

    @Override
    public Fragment getItem(int position) {
      return pages.get(position);
    }

    /** A recreated wizard gets back the pages its manager restored; the key and countdown go to those. */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      Fragment page = (Fragment) super.instantiateItem(container, position);
      if (page instanceof BindCodeDisplayFragment) {
        pairingFragment = (BindCodeDisplayFragment) page;
      }
      return page;
    }
  }
}
