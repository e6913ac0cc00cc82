/*
 * Shows a list of suggested pals, meaning users from FriendListLoader (loader id 803) who are not
 * already in the local FriendCache, and lets the user send them friend requests. onLoadFinished
 * filters the loaded list, fills the adapter, and fills the static thumbnails array in the same
 * order, because getView reads it by position. Tapping an entry still marked as request type 1
 * opens an AccountDialogFragment; its result in onResult marks that entry as type 3 and opens a
 * send-message dialog. When the current access token is missing or expired after a load, a warning
 * dialog is shown.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.club.FriendCache;
import app.club.FriendRequest;
import app.heartrate.MessageDialog;
import display.DisplayUtils;
import app.fitness.UserProfile;
import app.util.AppUtils2;

import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.fenvazo.R;

import java.util.ArrayList;
import java.util.List;

public class PalsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<FriendRequest>>,
		MessageDialog.MessageDialogListener,
		AccountDialogFragment.ResultListener {

	private static final String TAG = PalsFragment.class.getSimpleName();

	public static PalsFragment newInstance() {
		PalsFragment f = new PalsFragment();

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}

	private PalsAdapter palsAdapter;
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(false);
		
		palsAdapter = new PalsAdapter(getActivity());
		setListAdapter(palsAdapter);
		// The list stays hidden behind the progress view until onLoadFinished shows it.
		setListShown(false);

		// No over scroll effect
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		
		getListView().setDividerHeight(0);
		getListView().setDivider(null);
		getListView().setItemsCanFocus(true);

		getListView().setSelector(R.drawable.list_selector);

		// Prepare the loader. Either re-connect with existing one, or start a new one.
        Bundle args = new Bundle();
		// A loader already registered under 803 is restarted so that a fresh load runs with this
		// fragment as its callbacks; otherwise a new one is created.
		if (getActivity().getSupportLoaderManager().getLoader(803) == null) {
			getActivity().getSupportLoaderManager().initLoader(803, args, this);
		} else {
			getActivity().getSupportLoaderManager().restartLoader(803, args, this);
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
	public Loader<List<FriendRequest>> onCreateLoader(int id, Bundle args) {
		return new FriendListLoader(getActivity());
	}

	public static interface ListReadyCallback {
		public void onPalsListReady(ListView listView);
	}
	
	@Override
	public void onLoadFinished(Loader<List<FriendRequest>> loader, List<FriendRequest> data) {
		// filterNewPals returns null for null data, and replaceItems then just empties the
		// adapter.
		List<FriendRequest> newFriend = filterNewPals(data);
		palsAdapter.replaceItems(newFriend);
		if (newFriend != null && newFriend.size() > 0) {
			// Sized and filled in adapter order, because getView reads thumbnails[position]; the
			// array and the adapter contents must always come from the same list.
			thumbnails = new Bitmap[newFriend.size()];
			DisplayUtils.dpToPx(50, loader.getContext());
			for (int i = 0; i < newFriend.size(); i++) {
				FriendRequest friend = newFriend.get(i);
				thumbnails[i] = PalsHelper.loadSticker(getActivity(), friend.uid, friend.gender);
			}
		}
		// The list should now be shown
		if (isResumed()) {
			// Animate only when the fragment is resumed; otherwise switch views directly.
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
		Fragment f = getParentFragment();
		// A parent fragment that implements ListReadyCallback is given the list view once the data
		// is in place.
		if (f instanceof PalsFragment.ListReadyCallback) {
			((PalsFragment.ListReadyCallback) f).onPalsListReady(getListView());
		}
		
		NetAccessToken t = NetAccessToken.getCurrent();
		// A missing or expired access token triggers the warning dialog after each load.
		if (t == null || t.isExpired()) {
			showMessageDialog();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		AppUtils2.destroyLoader(getActivity(), 803);
		super.onDestroyView();
	}

	/**
	 * Hides the list and restarts loader 803, discarding the current results; onLoadFinished shows
	 * the list again.
	 */
	public void reloadPals() {
		getListView().setEmptyView(null);

		if (isResumed()) {
			setListShown(false);
		} else {
			setListShownNoAnimation(false);
		}

		Bundle args = new Bundle();
		getActivity().getSupportLoaderManager().restartLoader(803, args, this);
	}
	
	@Override
	public void onLoaderReset(Loader<List<FriendRequest>> loader) {
		// Empties the adapter so it keeps no entries from a loader that is being reset.
		palsAdapter.replaceItems(null);
	}

	/**
	 * Keeps entries whose uid FriendCache does not find. Example: loaded u1, u2, u3 with u2 cached
	 * gives u1, u3.
	 */
	public List<FriendRequest> filterNewPals(List<FriendRequest> data) {
		if (data == null) {
			return null;
		}
		List<FriendRequest> newFriendList = new ArrayList<FriendRequest>();
		FriendCache fc = FriendCache.load(getActivity());
		for (int i = 0; i < data.size(); i++) {
			FriendRequest fr = data.get(i);
			if (fc.findFriendByStringId(fr.uid) == null) {
				newFriendList.add(fr);
			}
		}
		return newFriendList;
	}

	/**
	 * Static, so it is shared by all instances; it holds one sticker per adapter position from the
	 * last load.
	 */
	private static Bitmap[] thumbnails;
	public static class PalsAdapter extends ArrayAdapter<FriendRequest> {

		public PalsAdapter(Context context) {
			super(context, R.layout.fitness_pals_list);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Clears before adding, so a null list leaves the adapter empty.
		 */
		public void replaceItems(List<FriendRequest> items) {
			this.clear();
			if (items != null) {
				this.addAll(items);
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
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FriendRequest contact = getItem(position);
			
			View view = convertView;
			// Reuses the recycled row when given one and inflates a new row otherwise.
			if (view == null) {
				view = inflater.inflate(R.layout.fitness_pals_item, parent, false);
			}
			
			TextView nameView = (TextView) view.findViewById(R.id.name);
			nameView.setText(contact.userName);
			
			ImageView thumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
			
			float sz = DisplayUtils.dpToPx(50, getContext());
			// The sticker for this row is rounded with a radius of 50dp converted to pixels.
			Bitmap sticker = AppUtils2.roundCorners(thumbnails[position], sz);
			thumbnailView.setImageBitmap(sticker);
			
			ImageView statusView = (ImageView) view.findViewById(R.id.status);
			// Type 1, meaning not yet requested, shows the add icon, and type 3, meaning request
			// sent, shows the outline icon; any other type falls back to the add icon.
			switch (contact.requestType) {
			case 1:
				statusView.setImageResource(R.drawable.add_user_dark_18px);
				break;
			case 3:
				statusView.setImageResource(R.drawable.person_outline_dark_18px);
				break;
			default:
				statusView.setImageResource(R.drawable.add_user_dark_18px);
				break;
			}
			
			return view;
		}

		private final LayoutInflater inflater;
	}
	
	@Override
	public void onResult(int requestCode, int resultCode, Object data) {
		switch (requestCode) {
		case AccountDialogFragment.CMD_REQUEST_FRIEND:
			// Both a new request and one the dialog reports as already done are handled as sent;
			// data holds the target uid.
			if (resultCode == AccountDialogFragment.RESULT_OK
				|| resultCode == AccountDialogFragment.RESULT_ALREADY_DONE) {
				String uid = (String) data;
				int c = palsAdapter.getCount();
				FriendRequest fr = null;
				for (int i = 0; i < c; i++) {
					FriendRequest item = palsAdapter.getItem(i);
					if (item.uid.equals(uid)) {
						// Setting type 3 changes the row icon and stops onListItemClick from
						// opening the request dialog for this entry again.
						item.requestType = 3;
						fr = item;
						break;
					}
				}
				palsAdapter.notifyDataSetChanged();
				Toast.makeText(getActivity(), getString(R.string.request_sent), Toast.LENGTH_LONG).show();

				// The default message is looked up in the locale given by the entry's note, which
				// the loader fills from app_lng; with no matching entry, the current locale's
				// string is used.
				String defMsg = fr != null
					? PalsHelper.getStringInLocale(getActivity(), fr.note, R.string.def_friend_request_message)
					: getString(R.string.def_friend_request_message);
				
				UserProfile user = UserProfile.load(getActivity());
				showSendMessageDialog(user.uid, uid, user.name, user.picUrl, 
					user.gender, defMsg, "BUTTON_ACTION_OPEN_FRIEND_MGT_ACT");
			}
			break;
		}
	}
	
	/**
	 * Only entries still at type 1 open the request dialog, and the tag lookup prevents a second
	 * copy while one is showing.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final FriendRequest contact = palsAdapter.getItem(position);
		if (contact.requestType == 1) {
			FragmentManager fm = getChildFragmentManager();
			Fragment f = fm.findFragmentByTag("DIALOG_FITNESS_PALS_REQUEST");
			if (f == null) {
				AccountDialogFragment d = AccountDialogFragment.newInstance(AccountDialogFragment.CMD_REQUEST_FRIEND, contact.uid);
				d.show(fm, "DIALOG_FITNESS_PALS_REQUEST");
			}
		}
	}
	
	private void showSendMessageDialog(String myUid, String hisUid, String username, String usericon, int gender, String defMsg, String buttonAction) {
		FragmentManager fm = getChildFragmentManager();
		Fragment f = fm.findFragmentByTag("DIALOG_SEND_MSG");
		if (f == null) {
			// The message timestamp is in whole seconds since the epoch.
			long utcTime = System.currentTimeMillis() / 1000;
			UserProfile.PushMessage2 msg = new UserProfile.PushMessage2(utcTime, myUid, hisUid, username, usericon, gender, defMsg, buttonAction);
			AccountDialogFragment d = AccountDialogFragment.newInstance(AccountDialogFragment.CMD_SEND_MESSAGE, msg.toFullJsonString());
			d.show(fm, "DIALOG_SEND_MSG");
		}
	}
	
	@Override
	public void onDialogPositive(int requestCode) {
		// Request code 0 is the one showMessageDialog passes to MessageDialog.newInstance, so OK
		// on that warning selects page 6 of the host activity.
		if (requestCode == 0) {
			((FriendManagementActivity) getActivity()).selectPage(6L);
		}
	}
	
	@Override
	public void onDialogNegative(int requestCode) {
	}

	private void showMessageDialog() {
		FragmentManager fm = getChildFragmentManager();
		MessageDialog f = (MessageDialog) fm.findFragmentByTag("DIALOG_MESSAGE");
		// Skipped when a dialog with this tag already exists, so repeated loads do not stack
		// warnings.
		if (f == null) {
			MessageDialog dialog = MessageDialog.newInstance(0,
				R.drawable.ic_error,
				getString(R.string.msg_warning),
				getString(R.string.network_unavailabale),
				getString(android.R.string.ok), null);
			dialog.show(fm, "DIALOG_MESSAGE");
		}
	}
}
