/*
 * Hosts a FriendsFragment in the child container R.id.host_panel and sends back-key and
 * home-button exits to FriendManagementActivity.goBack(). The back-key listener on the content
 * view is attached 300 ms after each resume and removed on pause. A back press closes the screen
 * 200 ms later and swaps in a listener that swallows every key, so repeated presses cannot close
 * twice. Activity results go on to the child fragments, and the empty panel is shown or hidden
 * once the child list reports ready.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.branotix.fenvazo.R;

import logging.Logger;

/**
 * 친구 목록 Fragment 를 담고 백 키를 처리하는 Host Fragment
 *
 */

public class PalsHostFragment extends Fragment implements FriendsFragment.ListViewReadyListener, AccountDialogFragment.ResultListener {

	private final static String TAG = PalsHostFragment.class.getSimpleName();

	private View contentView;
    private ViewGroup rootView;
    /**
     * Main-looper handler used only for the delayed back-key attach, so onPause can drop a pending
     * attach with removeCallbacksAndMessages(null).
     */
    private final Handler resumeHandler = new Handler(Looper.getMainLooper());

	/**
	 * The cast needs the host activity to be a FriendManagementActivity; any other host fails with
	 * ClassCastException.
	 */
	private void closeScreen() {
		FriendManagementActivity activity = (FriendManagementActivity) getActivity();
		activity.goBack();
	}

    /**
     * 백 키 처리를 위해 사용한다.
     */
	private View.OnKeyListener backKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // onKey fires for both the down and the up event. The first back event starts the
            // exit, and exitWithDelay then replaces this listener, so the matching up event is
            // swallowed. Other keys return false and get default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK) {

                exitWithDelay();

                return true;
            } else {

                return false;
            }
        }
    };

    public static PalsHostFragment newInstance() {
        PalsHostFragment f = new PalsHostFragment();

        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    private void exitWithDelay() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may be detached during the 200 ms wait; closing is skipped then.
                if (getActivity() != null) {
                    closeScreen();
                }
            }
        }, 200);

        // 빠른 뒤로키 입력에 의해 두번 이상 액티비티가 동작하지 않도록 제어한다.
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return true;
            }
        });
    }

    @Override
    public void onListViewReady(ListView list) {

        // empty text 표시
		int setVisible = list.getCount() > 0 ? View.GONE : View.VISIBLE;
        ViewGroup empty = (ViewGroup) contentView.findViewById(R.id.empty);
        empty.setVisibility(setVisible);
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// 자식 프래그먼트들에 결과를 전달한다.
		FragmentManager manager = getChildFragmentManager();
		// Each child receives the result. An exception from one child is caught so the rest still
		// get it.
		if (manager.getFragments() != null) {
			for (Fragment fragment : getChildFragmentManager().getFragments()) {
				try {

					fragment.onActivityResult(requestCode, resultCode, data);

				} catch (Exception ex) {
				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getArguments();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		Logger.trace(TAG, "onCreateOptionsMenu");

        // The menu comes from the activity and may lack item_add, so the item is hidden only when
        // present.
        MenuItem addItem = menu.findItem(R.id.item_add);
        if( addItem != null) {
            addItem.setVisible(false);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);

        contentView = inflater.inflate(R.layout.pal_host_layout , container, false);

        // 방향키 입력을 받기 위해 포커스를 설정한다.
        contentView.setFocusableInTouchMode(true);
        contentView.requestFocus();

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // After recreation the child manager has already restored the FriendsFragment, so a new
        // one is added only when none is found.
        FriendsFragment fragment = (FriendsFragment) fm.findFragmentById(R.id.host_panel);
        if (fragment == null) {
            ft.replace(R.id.host_panel, FriendsFragment.newInstance());
        }
        ft.commit();

		rootView = (ViewGroup) contentView;
        return contentView;
    }

	@Override
	public void onDestroyView() {

		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button closes at once, without the 200 ms delay of the back key.
		case android.R.id.home: { // 백버튼...
			closeScreen();
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

        resumeHandler.removeCallbacksAndMessages(null);
        // Back presses are not handled by this fragment while paused.
        contentView.setOnKeyListener(null);
	}

	@Override
	public void onResume() {

		super.onResume();
		((FriendManagementActivity) getActivity()).setHeader(true, getString(R.string.pals_friend_title));

        // Back presses in the first 300 ms after resume reach no listener on this view.
        resumeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                contentView.setOnKeyListener(backKeyListener);
            }
        }, 300);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

    /**
     * dialog 로 부터 리턴값을 전달 받을 때.
     */
	@Override
	public void onResult(int requestCode, int resultCode, Object data) {

	}
}
