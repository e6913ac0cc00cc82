/*
 * Shows the user's friends and pending friend requests in a list and lets the user act on them. A
 * FriendRequestLoader registered with the activity's LoaderManager fills FriendsAdapter, and a
 * static bitmap map keyed by numeric uid supplies the avatars. A tap opens an OptionMenuDialog
 * whose choice becomes an AccountDialogFragment command, and its result changes the adapter in
 * place. A PushMessageReceiver2 is registered only between onResume and onPause, and can reload
 * the list or open a message dialog.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.HashMap;
import java.util.List;

import app.club.FriendRequest;
import app.club.FriendRequestLoader;
import display.DisplayUtils;
import app.fitness.UserProfile;
import app.util.AppUtils2;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.OptionMenuDialog;
import com.branotix.fenvazo.ui.PushMessageReceiver2;

/**
 * The fragment is the loader callback, the option-menu listener and the account-dialog listener,
 * so every step of a list action comes back through this class.
 */
public class FitnessPalsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<FriendRequest>>, OptionMenuDialog.OptionSelectListener, AccountDialogFragment.ResultListener {

	private final static String TAG = FitnessPalsFragment.class.getSimpleName();

	private FriendsAdapter adapter;
	private PushMessageReceiver2 actionReceiver;
	private boolean resumed;

	/**
	 * Static, so avatars outlive the fragment instance. It stays null until the first
	 * onLoadFinished, which getView and onResult rely on having run.
	 */
	private static HashMap<Long, Bitmap> avatarCache = null;

	/**
	 * Renders each FriendRequest with a name, a rounded avatar and a status line whose text
	 * depends on requestType.
	 */
	public static class FriendsAdapter extends ArrayAdapter<FriendRequest> {
		private final LayoutInflater inflater;

		public FriendsAdapter(@NonNull Context context) {
			super(context, R.layout.list_item_friend);

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Clears before adding so a reload never duplicates rows, and a null list (as from
		 * onLoaderReset) leaves the adapter empty.
		 */
		public void replaceAll(List<FriendRequest> friends) {
			clear();
			if (friends != null) {
				addAll(friends);
			}
		}

		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}

		@NonNull
		@Override
		public View getView(int position, @Nullable View v, @NonNull ViewGroup parent) {
			FriendRequest item = getItem(position);
			View view = null;

			// Reuses the recycled row when the ListView passes one, inflating only for new rows.
			if (v == null) {
				view = inflater.inflate(R.layout.list_item_friend, parent, false);
			} else {
				view = v;
			}

			TextView name = (TextView) view.findViewById(R.id.text1);
			TextView status = (TextView) view.findViewById(R.id.text2);
			ImageView pp = (ImageView) view.findViewById(R.id.pp);
			ImageView bullet = (ImageView) view.findViewById(R.id.bullet);

			// The bullet is reset on every bind because recycled rows may still show the icon that
			// type 2 sets below.
			bullet.setImageResource(R.drawable.circle);

			name.setText(item.userName);

			Bitmap rp = null;
			// The cache key is the uid string parsed as a Long, matching how onLoadFinished stores
			// it.
			if (avatarCache.containsKey(Long.valueOf(item.uid))) {
				rp = avatarCache.get(Long.valueOf(item.uid));
			}

			// Fall back to a default avatar chosen by gender
			if (rp == null) {
				if (item.gender == 1) {
					rp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.def_avatar_male);
				} else if (item.gender == 0) {
					rp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.def_avatar_female);
				} else {
					rp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.def_avatar);
				}
			}

			// The avatar is rounded with a 50dp radius converted to pixels for the current screen
			// density.
			rp = AppUtils2.roundCorners(rp, (int)DisplayUtils.dpToPx(50, getContext()));
			pp.setImageBitmap(rp);

			status.setVisibility(View.VISIBLE);
			// Type 4 shows the received-request text, 3 the sent-request text, and 2 the friend
			// text plus the ok bullet; any other type keeps the visible status view with its
			// previous text.
			if (item.requestType == 4) {
				status.setText(getContext().getString(R.string.friend_request_received));
			} else if (item.requestType == 3) {
				status.setText(getContext().getString(R.string.friend_request_sent));
			} else if (item.requestType == 2) {
				status.setText(getContext().getString(R.string.friend));
				bullet.setImageResource(R.drawable.ok);
			}

			return view;
		}
	}

	public static FitnessPalsFragment newInstance() {
		FitnessPalsFragment frag = new FitnessPalsFragment();
		Bundle args = new Bundle();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		showOptions(position);
	}

	/**
	 * Builds the option list for a row from paired string and icon arrays. Only types 4 and 3 get
	 * a menu; other rows ignore the tap.
	 */
	private void showOptions(int position) {
		String[] optionStrings = null;
		int[] optionDrawables = null;

		FriendRequest f = adapter.getItem(position);
		TypedArray icons = null;

		if (f.requestType == 4) {
			optionStrings = getResources().getStringArray(R.array.friend_request_options);
			icons = getResources().obtainTypedArray(R.array.friend_request_options_icons);
		} else if (f.requestType == 3) {
			optionStrings = getResources().getStringArray(R.array.fitness_pal_options);
			icons = getResources().obtainTypedArray(R.array.fitness_pal_options_icons);
		} else {
			return;
		}

		// Icons are copied into plain resource ids and the TypedArray is recycled, because the
		// dialog takes an int array.
		optionDrawables = new int[icons.length()];
		for (int i = 0; i < icons.length(); ++i) {
			optionDrawables[i] = icons.getResourceId(i, 0);
		}
		icons.recycle();

		final FragmentManager fm = getChildFragmentManager();
		// The tag lookup prevents a second menu while one is already showing.
		Fragment fragment = fm.findFragmentByTag("OPTION_ACTION");
		if (fragment == null) {
			// The row position travels as the dialog's string data and comes back in
			// onOptionSelected as the data argument.
			OptionMenuDialog menuDialog = OptionMenuDialog.newInstance(0, null, optionStrings, optionDrawables, false, String.valueOf(position));
			menuDialog.show(fm, "OPTION_ACTION");
		}
	}

	@Override
	public void onOptionSelected(int id, int item, String data) {
		if (id == 0) {
			// Parses the position passed to showOptions. If a reload has changed the adapter
			// meanwhile, it may point at a different row.
			int position = Integer.valueOf(data);
			FriendRequest f = adapter.getItem(position);

			int action = -1;
			// For a type 4 row, item 0 accepts and item 1 unfriends. For a type 3 row, item 0
			// unfriends. Any other choice closes without a dialog.
			if (f.requestType == 4) {
				switch (item) {
					case 0:
						action = AccountDialogFragment.CMD_ACCEPT_FRIEND;
						break;
					case 1:
						action = AccountDialogFragment.CMD_UNFRIEND;
						break;
					default:
						return;
				}
			} else if (f.requestType == 3) {
				switch (item) {
					case 0:
						action = AccountDialogFragment.CMD_UNFRIEND;
						break;
					default:
						return;
				}
			} else {
				return;
			}

			showDialog(action, f.uid);
		}
	}

	public void onDialogText(int id, String text) {

	}

	@Override
	public void onResult(int dlgCmd, int result, Object extra) {
		if (dlgCmd == AccountDialogFragment.CMD_ACCEPT_FRIEND) {
			if (result != AccountDialogFragment.RESULT_OK) {
				return;
			}

			final String uid = (String)extra;
			FriendRequest f = findFriend(uid);
			if (f != null) {
				if (f.requestType == 4) {
					// An accepted request becomes type 2 in place, so the row shows the friend
					// text and ok bullet without reloading.
					f.requestType = 2;
				}
			}

		} else if (dlgCmd == AccountDialogFragment.CMD_UNFRIEND) {
			if (result != AccountDialogFragment.RESULT_OK) {
				return;
			}

			final String uid = (String)extra;
			FriendRequest f = findFriend(uid);

			if (f != null) {
				if (f.requestType == 3 || f.requestType == 4) {
					// The cached avatar is dropped together with the row so the map does not keep
					// bitmaps for removed entries.
					avatarCache.remove(Long.valueOf(f.uid));
					adapter.remove(f);
				}
			}
		} else {
			return;
		}

		adapter.notifyDataSetChanged();
	}

	private void showDialog(int requestCode, String uid) {
		final FragmentManager fm = getChildFragmentManager();
		Fragment fragment = fm.findFragmentByTag("DIALOG_FITNESS_PALS_REQUEST");
		if (fragment == null) {
			AccountDialogFragment menuDialog = AccountDialogFragment.newInstance(requestCode, uid);
			menuDialog.show(fm, "DIALOG_FITNESS_PALS_REQUEST");
		}
	}

	/**
	 * The null check keeps a second onResume from registering the receiver twice. The priority of
	 * 100 orders it among ordered-broadcast receivers for the same action.
	 */
	private void registerActionReceiver() {
		if (actionReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(PushMessageReceiver2.ACTION_RECEIVER);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.setPriority(100);

			actionReceiver = new PushMessageReceiver2(new PushMessageReceiver2.PushMessageListener() {
				@Override
				public void onMessageReceived(UserProfile.PushMessage2 message) {
					if (message.action.equals("BUTTON_ACTION_OPEN_FRIEND_MGT_ACT")) {
						FragmentManager fm = getChildFragmentManager();
						// The open option menu is dismissed before reloading because its stored
						// position would no longer match the refreshed adapter.
						final OptionMenuDialog dialog = (OptionMenuDialog)fm.findFragmentByTag("OPTION_ACTION");
						if (dialog != null) {
							dialog.dismiss();
						}
						loadFriends();
					} else if (message.action.equals("BUTTON_ACTION_OPEN_MSG_ACT")
							|| message.action.equals("BUTTON_ACTION_OPEN_TEAM_MANAGE_ACT")) {
						PalsHelper.openMessageDialog(getActivity(), -1, message);
					}
				}
			});
			getActivity().registerReceiver(actionReceiver, filter);
		}
	}

	/**
	 * Linear, case-insensitive match on uid. Returns null if the view has not been set up yet or
	 * no row matches.
	 */
	private FriendRequest findFriend(String uid) {
		if (adapter == null) {
			return null;
		}

		FriendRequest f;

		for (int i = 0; i < adapter.getCount(); ++i) {
			f = adapter.getItem(i);
			if (f.uid.equalsIgnoreCase(uid)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Clearing the field lets registerActionReceiver create a new receiver on the next onResume.
	 */
	private void unregisterActionReceiver() {
		if (actionReceiver != null) {
			getActivity().unregisterReceiver(actionReceiver);
			actionReceiver = null;
		}
	}

	/**
	 * The loader is kept by the activity's LoaderManager under this id, so it is shared across
	 * fragment views and destroyed in onDestroyView.
	 */
	private static final int DATA_CACHE_LOADER_ID = 802;

	@Override
	public void onLoadFinished(Loader<List<FriendRequest>> loader,
	                           List<FriendRequest> data) {
		final Activity activity = getActivity();

		// The adapter is filled before the avatars are loaded; the avatars show up when the list
		// next rebinds its rows.
		adapter.replaceAll(data);

		if (avatarCache == null) {
			avatarCache = new HashMap<Long, Bitmap>();
		}

		float padding = DisplayUtils.dpToPx(50, loader.getContext());

		for (int i = 0; i < data.size(); ++i) {
			FriendRequest f = data.get(i);
			// Each friend's sticker is loaded and stored by uid. PalsHelper.loadSticker also
			// receives gender, and a null result makes getView fall back to a default avatar.
			Bitmap bitmap = PalsHelper.loadSticker(activity, f.uid, f.gender);
			avatarCache.put(Long.valueOf(f.uid), bitmap);
		}

		// The list animates in only when the fragment is already resumed; during setup it appears
		// without animation.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@NonNull
	@Override
	public Loader<List<FriendRequest>> onCreateLoader(int id, Bundle args) {
		return new FriendRequestLoader(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
		unregisterActionReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		registerActionReceiver();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(false);

		adapter = new FriendsAdapter(getActivity());
		setListAdapter(adapter);
		setListShown(false);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		getListView().setDividerHeight(0);
		getListView().setDivider(null);
		getListView().setItemsCanFocus(true);
		getListView().setSelector(2131165712);

		Bundle bundle = new Bundle();

		// Reuses an existing loader by restarting it, so returning to the fragment always fetches
		// fresh data.
		if (getActivity().getSupportLoaderManager().getLoader(DATA_CACHE_LOADER_ID) == null) {
			getActivity().getSupportLoaderManager().initLoader(DATA_CACHE_LOADER_ID, bundle, this);
		} else {
			getActivity().getSupportLoaderManager().restartLoader(DATA_CACHE_LOADER_ID, bundle, this);
		}
	}

	@Override
	public void onDestroyView() {
		AppUtils2.destroyLoader(getActivity(), DATA_CACHE_LOADER_ID);
		super.onDestroyView();
	}

	/**
	 * Restarts the loader so FriendRequestLoader runs again and onLoadFinished replaces the list.
	 */
	private void loadFriends () {
		Bundle bundle = new Bundle();
		getActivity().getSupportLoaderManager().restartLoader(DATA_CACHE_LOADER_ID, bundle, this);
	}

	@Override
	public void onLoaderReset(Loader<List<FriendRequest>> loader) {
		adapter.replaceAll(null);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
