/*
 * Shows the user's pending club and team invitations and join requests in a list, loaded from the
 * server through ApiClient.getClubInvites and sorted by type before they reach InviteAdapter.
 * Tapping a row opens an OptionMenuDialog whose choice returns through onOptionSelected, which
 * starts an accept or reject request; each response updates the adapter and, while resumed,
 * reloads the whole list. Reloads are also triggered by onResume, by a local "PALS_ACTION_COMMAND"
 * broadcast, and by connectivity broadcasts that report the network coming back. The in-flight
 * request handle is kept in one field so onDestroyView can abort it.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.club.ClubDataManager;
import app.heartrate.MessageDialog;
import app.heartrate.WaitDialog;
import display.DisplayUtils;
import logging.Logger;
import util.NetworkUtils;
import app.fitness.UserProfile;
import app.util.AppUtils2;

import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiError;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiRequestHandle;
import com.branotix.ilib.net.v2.ApiResponse;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.OptionMenuDialog;
import com.branotix.fenvazo.ui.PushMessageReceiver2;
import com.branotix.fenvazo.ui.StreetViewUpdateReceiver;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListFragment extends ListFragment
		implements OptionMenuDialog.OptionSelectListener, StreetViewUpdateReceiver.StreetViewUpdateListener
{
	private static final String TAG = EventListFragment.class.getSimpleName();
	
	/**
	 * Orders invites by their type field in descending order: it returns 1 when lhs.type is
	 * smaller, so types 1, 3, 2 sort to 3, 2, 1; equal types compare as 0 and keep their relative
	 * order under Collections.sort.
	 */
	public static final Comparator<QSportClubInviteInfo> INVITE_COMPARATOR = new Comparator<QSportClubInviteInfo>() {
		
		private final Collator collator = Collator.getInstance();
		
		@Override
		public int compare(QSportClubInviteInfo lhs, QSportClubInviteInfo rhs)
		{
			return (lhs.type < rhs.type) ? 1 : (lhs.type == rhs.type) ? 0 : -1;
		}
	};
	
	//
	// adapter
	//
	
	public static class InviteAdapter extends ArrayAdapter<QSportClubInviteInfo>
	{
		/**
		 * Inflater taken from the constructor's context; getView also uses its context for strings
		 * and logo tasks.
		 */
		private final LayoutInflater inflater;
		/**
		 * Rounded team logos indexed by list position, kept the same length as the adapter's
		 * items; setInvites reallocates it and removeBitmap shrinks it.
		 */
		private Bitmap[] bitmaps;
		private UserProfile profile;
		private int iconSize;
		private Bitmap defaultLogo;
		/**
		 * Team id (as a string) to icon URL for each logo queued but not yet loaded; an id already
		 * present here is not queued again.
		 */
		private HashMap<String, String> pendingUrls = new HashMap<>();
		/**
		 * The one logo task currently running, or null; further logos wait in pendingUrls until
		 * the callback starts them.
		 */
		private PalsHelper.TeamLogoLoadTask loadTask = null;
		
		/**
		 * Loads the profile and replaces its name with the loading text; the default logo and a 50
		 * dp icon size are prepared once here.
		 */
		public InviteAdapter(Context context)
		{
			super(context, R.layout.pals_event_list_item);
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.profile = UserProfile.load(context);
			this.profile.name = context.getString(R.string.msg_loading);
			this.iconSize = (int)DisplayUtils.dpToPx(50.0F, context);
			this.defaultLogo = PalsHelper.defaultTeamLogo(context);
		}
		
		/**
		 * Builds an array one shorter that skips the given index, so removing position 1 from [b0,
		 * b1, b2] gives [b0, b2] and later logos stay aligned with their rows; an index past the
		 * end leaves the array as it is.
		 */
		private void removeBitmap(int position)
		{
			if (bitmaps != null && position < bitmaps.length) {
				Bitmap[] temp = bitmaps;
				bitmaps = new Bitmap[temp.length - 1];
				for (int i = 0, j = 0; j < bitmaps.length; i++) {
					if (i != position) {
						bitmaps[j++] = temp[i];
					}
				}
			}
		}
		
		@Override
		public boolean isEnabled(int position)
		{
			return super.isEnabled(position);
		}
		
		/**
		 * Drops the item and its bitmap together, so item i and bitmaps[i] keep referring to the
		 * same row.
		 */
		private void removeItem(int position, QSportClubInviteInfo item)
		{
			remove(item);
			removeBitmap(position);
		}
		
		@Override
		public int getCount()
		{
			return super.getCount();
		}
		
		/**
		 * Reuses convertView when given; otherwise inflates a fresh row. The logo comes from
		 * bitmaps when loaded, otherwise the default logo is shown and the team's icon URL is
		 * queued.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = null;
			
			QSportClubInviteInfo item = getItem(position);
			// The team id doubles as the pendingUrls key and as the logo id passed to the load
			// task, which the callback matches back against each item's teamId.
			String logoKey = String.valueOf(item.team.teamId);
			String iconUrl = item.team.iconUrl;
			// The hidden-team flag is shown only for teams whose privacy is PRIVACY_HIDDEN;
			// INVISIBLE otherwise keeps the row layout the same.
			int hiddenLabel = (item.team.privacy ==
				QSportClubTeamInfo.PRIVACY_HIDDEN) ? View.VISIBLE : View.INVISIBLE;
			
			if (convertView == null) {
				row = inflater.inflate(R.layout.pals_event_list_row, parent, false);
			} else {
				row = convertView;
			}
			Context context = inflater.getContext();
			
			//
			// Set team logo image if any.
			//
			ImageView teamLogo = (ImageView)row.findViewById(R.id.team_logo);
			if (bitmaps[position] != null) {
				teamLogo.setImageBitmap(bitmaps[position]);
			} else {
				if (!iconUrl.isEmpty()) {
					// pendingUrls and loadTask are read and written under this lock, so the
					// check-then-start below is done as one step.
					synchronized (this) {
						if (pendingUrls.get(logoKey) == null) {
							pendingUrls.put(logoKey, iconUrl);
							// A task is started only when none is running; otherwise the URL stays
							// queued and logoCallback picks it up after the current load
							// completes.
							if (loadTask == null) {
								loadTask = new PalsHelper.TeamLogoLoadTask(
									context, Long.valueOf(logoKey), null, false, logoCallback);
								loadTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR,
									new String[] {iconUrl} );
							}
						}
					}
				}
				teamLogo.setImageBitmap(defaultLogo);
			}
			
			// Empty sender or team names are replaced in the item itself with the "unknown" text,
			// so later binds see the replacement directly.
			if (item.sender.name.length() <= 0) {
				item.sender.name = context.getString(R.string.msg_unknown);
			}
			if (item.team.name.length() <= 0) {
				item.team.name = context.getString(R.string.msg_unknown);
			}
			((ImageView)row.findViewById(R.id.hidden_flag)).setVisibility(hiddenLabel);
			
			// Each of the four handled types shows the team name and its date; invitations format
			// the sender's name into a template, while join requests show a fixed message.
			if (item.type ==
				QSportClubInviteInfo.TYPE_CLUB_INVITATION)
			{
				TextView status = (TextView)row.findViewById(R.id.status_text);
				status.setText(item.team.name);
				ViewGroup detailsPanel = (ViewGroup)row.findViewById(R.id.event_details_panel);
				detailsPanel.setVisibility(View.VISIBLE);
				status = (TextView)row.findViewById(R.id.event_date);
				status.setText(item.team.getDateText());
				status = (TextView)row.findViewById(R.id.event_summary);
				status.setText(
					String.format(getContext().getString(R.string.tpl_invites_to_club2), item.sender.name));
			} else
			if (item.type ==
				QSportClubInviteInfo.TYPE_TEAM_JOIN_REQUEST) {
				TextView status = (TextView)row.findViewById(R.id.status_text);
				status.setText(item.team.name);
				ViewGroup detailsPanel = (ViewGroup)row.findViewById(R.id.event_details_panel);
				detailsPanel.setVisibility(View.VISIBLE);
				status = (TextView)row.findViewById(R.id.event_date);
				status.setText(item.team.getDateText());
				status = (TextView)row.findViewById(R.id.event_summary);
				status.setText(
					getContext().getString(R.string.msg_requests_to_join_team));
			} else
			if (item.type ==
				QSportClubInviteInfo.TYPE_TEAM_INVITATION) {
				TextView status = (TextView)row.findViewById(R.id.status_text);
				status.setText(item.team.name);
				ViewGroup detailsPanel = (ViewGroup)row.findViewById(R.id.event_details_panel);
				detailsPanel.setVisibility(View.VISIBLE);
				status = (TextView)row.findViewById(R.id.event_date);
				status.setText(item.team.getDateText());
				status = (TextView)row.findViewById(R.id.event_summary);
				status.setText(
					String.format(getContext().getString(R.string.tpl_invites_to_team2), item.sender.name));
			} else
			if (item.type ==
				QSportClubInviteInfo.TYPE_CLUB_JOIN_REQUEST)
			{
				TextView status = (TextView)row.findViewById(R.id.status_text);
				status.setText(item.team.name);
				ViewGroup detailsPanel = (ViewGroup)row.findViewById(R.id.event_details_panel);
				detailsPanel.setVisibility(View.VISIBLE);
				status = (TextView)row.findViewById(R.id.event_date);
				status.setText(item.team.getDateText());
				status = (TextView)row.findViewById(R.id.event_summary);
				status.setText(getContext().getString(R.string.msg_requests_to_join_club));
			}

			return row;
		}
		
		/**
		 * Replaces all rows at once; with a non-null list the bitmap array is recreated all-null,
		 * so every logo is fetched again as rows are bound.
		 */
		public void setInvites(List<QSportClubInviteInfo> invites)
		{
			clear();
			if (invites != null) {
				addAll(invites);
				bitmaps = new Bitmap[invites.size()];
			}
			Context context = getContext();
			// Reloads the profile on each refresh and resets its name to the loading text, as the
			// constructor does.
			this.profile = UserProfile.load(context);
			this.profile.name = context.getString(R.string.msg_loading);
			
			notifyDataSetChanged();
		}
		
		/**
		 * Runs when a logo task completes; it stores the logo for matching rows, then starts the
		 * next queued URL, so logos load one after another.
		 */
		private PalsHelper.TeamLogoLoadTask.LogoLoadListener logoCallback =
			new PalsHelper.TeamLogoLoadTask.LogoLoadListener() {
				@Override
				public void onLogoLoaded(long logoId, Bitmap logo)
				{
					// A null logo is not stored, but its key is still removed below, so a later
					// getView for that row can queue the same URL again.
					if (logo != null) {
						for (int i = 0; i < getCount(); i++) {
							// Every row of the same team receives the logo, not just the first,
							// since several invites can share one team id.
							if (String.valueOf(getItem(i).team.teamId).equalsIgnoreCase(String.valueOf(logoId)))
							{
								try {
									synchronized (this) {
										bitmaps[i] = AppUtils2.roundCorners(
											logo, logo.getWidth());
									}
								} catch (Exception e) {
									// ignore
								}
							}
						}
						notifyDataSetChanged();
					}
					// Removes the finished key, then takes the next key in HashMap iteration
					// order, not insertion order, and starts a task for it; with nothing left,
					// loadTask stays null so getView may start the next load itself.
					synchronized (this) {
						pendingUrls.remove(String.valueOf(logoId));
						loadTask = null;
						// start loading the next pending logo, if any
						if (pendingUrls.size() > 0) {
							Iterator<String> iterator = pendingUrls.keySet().iterator();
							if (iterator.hasNext()) {
								String key = iterator.next();
								String value = pendingUrls.get(key);
								loadTask = new PalsHelper.TeamLogoLoadTask(
									getContext(), Long.valueOf(key), null, false, logoCallback);
								loadTask.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, new String[]{value}
								);
							}
						} else {
							loadTask = null;
						}
					}
				}
			};
	}
	
	//
	// event listener
	//
	
	public interface InvitesChangedListener
	{
		/**
		 * Called on a parent fragment that implements this after an invite is accepted
		 * successfully.
		 */
		void onInvitesChanged();
	}
	
	/**
	 * Handles choices from the menu opened by showOptionMenu, which uses request code 0 and passes
	 * the row position as the data string.
	 */
	@Override
	public void onOptionSelected(int code, int choice, String data)
	{
		if (code == 0) {
			QSportClubInviteInfo item = null;
			// The position was recorded when the menu opened; if the list has changed since,
			// getItem may fail and the toast below is shown instead.
			int selectedItem = Integer.valueOf(data);
			
			try {
				item = (QSportClubInviteInfo)adapter.getItem(selectedItem);
			} catch (Exception e) {
				// ignore
			}
			if (item == null) {
				Toast.makeText(getActivity(), getString(R.string.msg_system_error), Toast.LENGTH_LONG).show();
				return;
			}
			// For invitations, choice 0 accepts and choice 1 declines; for join requests, only
			// choice 0 is handled, and it declines.
			if (item.type ==
				QSportClubInviteInfo.TYPE_CLUB_INVITATION)
			{
				switch (choice) {
					case 0:
						acceptInvite(item);
						break;

					case 1:
						declineInvite(item);
						break;
				}
			} else
			if (item.type ==
				QSportClubInviteInfo.TYPE_TEAM_INVITATION) {
				switch (choice) {
					case 0:
						acceptInvite(item);
						break;

					case 1:
						declineInvite(item);
						break;
				}
			} else
			if (item.type ==
				QSportClubInviteInfo.TYPE_TEAM_JOIN_REQUEST) {
				switch (choice) {
					case 0:
						declineInvite(item);
						break;
				}
			} else
			if (item.type ==
				QSportClubInviteInfo.TYPE_CLUB_JOIN_REQUEST)
			{
				switch (choice) {
					case 0:
						declineInvite(item);
						break;
				}
			}
		}
	}
	
	@Override
	public void onOptionCanceled(int type, String text)
	{
	
	}
	
	
	//
	// instance
	//
	
	private StreetViewUpdateReceiver streetViewReceiver;
	/**
	 * Registered in onResume and removed in onPause; its listener does nothing with the message.
	 */
	private PushMessageReceiver2 pushReceiver;
	/**
	 * Handle of the latest load, accept or decline request; each new request overwrites it, and
	 * onDestroyView aborts it.
	 */
	private ApiRequestHandle request;
	/**
	 * True only between onResume and onPause; the wait dialog is shown only while this is set.
	 */
	private boolean active;
	/**
	 * Last connectivity state seen, compared in onStreetViewUpdate so only a change triggers a
	 * reload or a toast.
	 */
	private boolean networkConnected;
	private InviteAdapter adapter;
	private ClubDataManager clubDataManager;
	
	//
	// dialogs
	//
	
	private boolean setWaitDialogVisible(boolean visible)
	{
		// Finds the existing dialog by tag, so at most one wait dialog exists; returns true only
		// when it was actually shown or dismissed.
		DialogFragment waitDialog = null;
		
		// show or hide our wait dialog
		waitDialog = (WaitDialog)getChildFragmentManager().findFragmentByTag("DIALOG_WAIT");
		if (waitDialog == null) {
			if (visible && active) {
				waitDialog = WaitDialog.newInstance();
				waitDialog.show(getChildFragmentManager(), "DIALOG_WAIT");
				return true;
			}
		} else if (!visible) {
			// Dismissing with state loss allowed lets a response that arrives after the state was
			// saved still hide the dialog.
			waitDialog.dismissAllowingStateLoss();
			return true;
		}
		return false;
	}
	
	/**
	 * Picks the menu labels and icons that match the invite type; for any other type no menu is
	 * shown.
	 */
	private void showOptionMenu(int position)
	{
		QSportClubInviteInfo item = (QSportClubInviteInfo)adapter.getItem(position);
		int inviteType = item.type;
		
		String[] menuItems;
		TypedArray typedArray;
		
		if (inviteType ==
			QSportClubInviteInfo.TYPE_CLUB_INVITATION) {
			menuItems = getResources().getStringArray(R.array.invitation_team_menu_options);
			typedArray = getResources().obtainTypedArray(R.array.invitation_team_menu_icons);
		} else if (inviteType ==
			QSportClubInviteInfo.TYPE_TEAM_INVITATION) {
			menuItems = getResources().getStringArray(R.array.invitation_club_menu_options);
			typedArray = getResources().obtainTypedArray(R.array.invitation_club_menu_icons);
		} else if (inviteType ==
			QSportClubInviteInfo.TYPE_TEAM_JOIN_REQUEST) {
			menuItems = getResources().getStringArray(R.array.request_team_menu_options);
			typedArray = getResources().obtainTypedArray(R.array.request_team_menu_icons);
		} else if (inviteType ==
			QSportClubInviteInfo.TYPE_CLUB_JOIN_REQUEST) {
			menuItems = getResources().getStringArray(R.array.request_club_menu_options);
			typedArray = getResources().obtainTypedArray(R.array.request_club_menu_icons);
		} else {
			return;
		}
		// Copies each icon's resource id, using 0 where an entry has none, before recycling the
		// TypedArray, which must not be read after recycle.
		int[] menuIcons = new int[typedArray.length()];
		
		for (int i = 0; i < typedArray.length(); i++) {
			menuIcons[i] = typedArray.getResourceId(i, 0);
		}
		typedArray.recycle();
		FragmentManager fm = getChildFragmentManager();
		
		// show the option menu
		if (fm.findFragmentByTag("OPTION_ACTION") == null) {
			// Opened only when no menu with this tag is already open, so a quick second tap does
			// not stack another one.
			OptionMenuDialog.newInstance(0, null, menuItems, menuIcons, false, String.valueOf(position))
				.show(fm, "OPTION_ACTION");
		}
	}
	
	/**
	 * Inflates the no-connection layout and adds it to the list's parent, because the list can
	 * only show an empty view that is in the view hierarchy.
	 */
	private View createEmptyView()
	{
		View emptyView = getActivity().getLayoutInflater().inflate(R.layout.no_internet_connection_pals, null);
		ViewGroup parent = (ViewGroup)getListView().getParent();
		parent.addView(emptyView);
		
		return emptyView;
	}
	
	/**
	 * Attaches an empty argument bundle; the fragment reads no arguments.
	 */
	public static EventListFragment newInstance()
	{
		EventListFragment f = new EventListFragment();
		
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}
	
	/**
	 * Reloads the invites when a local "PALS_ACTION_COMMAND" broadcast carries
	 * pending_event_refresh set to true; a missing or false extra does nothing.
	 */
	private final BroadcastReceiver commandReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ((context.getString(R.string.local_broadcast_prefix) + "PALS_ACTION_COMMAND").equals(action)) {
				Bundle b = intent.getExtras();
				
				if (b != null && b.containsKey("pending_event_refresh")) {
					boolean refresh = b.getBoolean("pending_event_refresh", false);
					
					if (refresh) {
						loadInvites();
					}
				}
			}
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Registered here as well as in onCreate, because onDestroyView unregisters it and a
		// recreated view needs it again; the null check prevents a double registration.
		registerStreetViewReceiver();
		
		setHasOptionsMenu(false);
		adapter = new InviteAdapter(getActivity());
		// bind list adapter
		setListAdapter(adapter);
		// The list starts hidden behind the progress indicator until updateList supplies data.
		setListShown(false);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		// remove list divider
		getListView().setDividerHeight(0);
		getListView().setDivider(null);
		getListView().setItemsCanFocus(true);
		getListView().setEmptyView(createEmptyView());
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				showOptionMenu(position);
			}
		});
		// When offline, an empty list is shown at once so the no-connection view appears instead
		// of an endless progress indicator.
		networkConnected = NetworkUtils.isNetworkAvailable(getActivity());
		if (!networkConnected) {
			updateList(new ArrayList<QSportClubInviteInfo>());
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		IntentFilter filter;
		String action;
		
		// The local command receiver is registered here and unregistered in onDestroy, so it
		// covers the fragment's whole lifetime, even while paused.
		getArguments();
		action = getString(R.string.local_broadcast_prefix) + "PALS_ACTION_COMMAND";
		filter = new IntentFilter();
		filter.addAction(action);
		
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commandReceiver, filter);
		registerStreetViewReceiver();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	
	}
	
	@Override
	public void onDestroy()
	{
		// Balances the local registration made in onCreate.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commandReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView()
	{
		// Stops connectivity callbacks and aborts any pending request, so no response tries to
		// update a view that is gone.
		unregisterStreetViewReceiver();
		if (request != null) {
			request.abort(true);
		}
		super.onDestroyView();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
	
	}
	
	@Override
	public void onPause()
	{
		// Removes the push receiver and clears active, so no wait dialog is shown while paused.
		super.onPause();
		unregisterPushReceiver();
		active = false;
	}
	
	private void registerPushReceiver()
	{
		// The null check makes repeated onResume calls register only once; priority 100 is the
		// priority set on the intent filter.
		if (pushReceiver == null) {
			IntentFilter filter = new IntentFilter();
			
			filter.addAction(PushMessageReceiver2.ACTION_RECEIVER);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.setPriority(100);
			pushReceiver = new PushMessageReceiver2(new PushMessageReceiver2.PushMessageListener()
			{
				@Override
				public void onMessageReceived(UserProfile.PushMessage2 message)
				{
				
				}
			});
			getActivity().registerReceiver(pushReceiver, filter);
		}
	}
	
	private void registerStreetViewReceiver()
	{
		if (streetViewReceiver == null) {
			IntentFilter filter = new IntentFilter();
			
			// Listens for connectivity and Wi-Fi state broadcasts; the receiver calls back
			// onStreetViewUpdate on this fragment.
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			streetViewReceiver = new StreetViewUpdateReceiver(this);
			getActivity().registerReceiver(streetViewReceiver, filter);
		}
	}
	
	/**
	 * Every resume reloads the list when the network is available, so returning to the screen
	 * shows current invites.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		active = true;
		registerPushReceiver();
		clubDataManager = ClubDataManager.getInstance(getContext());
		networkConnected = NetworkUtils.isNetworkAvailable(getActivity());
		if (networkConnected) {
			loadInvites();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Acts only when connectivity changed since the last check: stored false and now true reloads
	 * if resumed; true to false shows a toast. The stored value is updated in both cases.
	 */
	@Override
	public void onStreetViewUpdate()
	{
		boolean connected = NetworkUtils.isNetworkAvailable(getActivity());
		
		if (networkConnected != connected) {
			if (connected) {
				if (isResumed()) {
					setListShown(false);
					loadInvites();
				}
			} else {
				Toast.makeText(getContext(), getString(R.string.msg_unable_to_connect), Toast.LENGTH_LONG).show();
			}
			networkConnected = connected;
		}
	}
	
	/**
	 * Requests the pending invites; a result of 0 fills the list, and an API error shows an empty
	 * list.
	 */
	private void loadInvites()
	{
		ApiRequest apiRequest = ApiClient.getClubInvites(QSportClubInviteInfo.STATUS_PENDING,
			new ApiRequest.ResponseCallback()
			{
				@Override
				public void onResponse(ApiResponse response)
				{
					// The response can arrive after the fragment lost its context or view; it is
					// ignored then, so nothing touches a detached fragment.
					if (getContext() == null ||
						getView() == null) {
						return;
					}
					
					ApiError apiError = response.getError();
					
					if (apiError == null) {
						JSONObject content = response.getJson();
						
						try {
							// A non-zero result leaves the list as it was; entries that fromJson
							// turns into null are skipped.
							if (content.getLong("result") == 0) {
								JSONArray data = content.getJSONArray("data");
								
								if (data == null) {
									return;
								}
								List<QSportClubInviteInfo> invites = new ArrayList<>();
								
								for (int i = 0; i < data.length(); i++) {
									QSportClubInviteInfo invite =
										QSportClubInviteInfo.fromJson(data.getJSONObject(i));
									
									if (invite != null) {
										invites.add(invite);
									}
								}
								if (invites.size() > 0) {
									Collections.sort(invites, INVITE_COMPARATOR);
								}
								updateList(invites);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						updateList(new ArrayList<QSportClubInviteInfo>());
					}
					request = null;
				}
			}
		);
		
		// When no request could be built, the toast says system error if the current token is
		// valid and login failed otherwise, and an empty list replaces the spinner.
		if (apiRequest != null) {
			request = apiRequest.start();
		} else {
			NetAccessToken currentToken = NetAccessToken.getCurrent();
			Toast.makeText(getContext(), getString(((currentToken != null) && currentToken.isValid()) ?
				R.string.msg_system_error : R.string.msg_login_failed), Toast.LENGTH_LONG).show();
			
			updateList(new ArrayList<QSportClubInviteInfo>());
		}
	}
	
	/**
	 * A null list only hides the list behind the progress indicator; a list, even an empty one,
	 * replaces the rows and shows them. Animation is used only while resumed.
	 */
	private void updateList(List<QSportClubInviteInfo> data)
	{
		Logger.d(TAG, "updateList ->");
		if (data == null) {
			Logger.d(TAG, "data == null");
			if (isResumed()) {
				setListShown(false);
			} else {
				setListShownNoAnimation(false);
			}
			return;
		}
		adapter.setInvites(data);
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}
	
	/**
	 * Copied into a final local so the response callback can use the invite's id.
	 */
	private void acceptInvite(QSportClubInviteInfo invite)
	{
		final QSportClubInviteInfo qSportClubInviteInfo = invite;
		
		ApiRequest apiRequest = ApiClient.acceptClubInvite(
			invite.id, new ApiRequest.ResponseCallback()
			{
				@Override
				public void onResponse(ApiResponse response)
				{
					// The wait dialog is hidden first, whatever the outcome, since it was shown
					// when the request started.
					setWaitDialogVisible(false);
					
					ApiError error = response.getError();
					
					if (error == null) {
						JSONObject content = response.getJson();
						try {
							long result = content.getLong("result");
							
							// On result 0 the row is removed at once and a parent implementing
							// InvitesChangedListener is told; other results go to showError.
							if (result == 0) {
								removeInvite(qSportClubInviteInfo.id);
								Fragment parentFragment = getParentFragment();
								if (parentFragment instanceof InvitesChangedListener) {
									((InvitesChangedListener)parentFragment).onInvitesChanged();
								}
							} else {
								showError(result);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						showError(error.code);
					}
					// While resumed, the whole list is reloaded after any response, success or
					// error, so it matches the server.
					if (isResumed()) {
						setListShown(false);
						loadInvites();
					}
					request = null;
				}
			}
		);
		if (apiRequest != null) {
			setWaitDialogVisible(true);
			request = apiRequest.start();
		} else {
			NetAccessToken currentToken = NetAccessToken.getCurrent();
			// Without a request, code 6 is reported when no valid token exists, which showError
			// turns into the login-failed message and a cleared token; otherwise 10 gives the
			// generic message.
			showError((currentToken != null && currentToken.isValid()) ? 10 : 6);
		}
	}
	
	/**
	 * Same flow as acceptInvite, except that success only removes the row and no parent listener
	 * is told.
	 */
	private void declineInvite(QSportClubInviteInfo invite)
	{
		final QSportClubInviteInfo qSportClubInviteInfo = invite;
		
		ApiRequest apiRequest = ApiClient.rejectClubInvite(
			invite.id, new ApiRequest.ResponseCallback()
			{
				@Override
				public void onResponse(ApiResponse response)
				{
					setWaitDialogVisible(false);
					
					ApiError error = response.getError();
					
					if (error == null) {
						JSONObject content = response.getJson();
						try {
							long result = content.getLong("result");
							
							if (result == 0) {
								removeInvite(qSportClubInviteInfo.id);
							} else {
								showError(result);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						showError(error.code);
					}
					if (isResumed()) {
						setListShown(false);
						loadInvites();
					}
					request = null;
				}
			}
		);
		if (apiRequest != null) {
			setWaitDialogVisible(true);
			request = apiRequest.start();
		} else {
			NetAccessToken currentToken = NetAccessToken.getCurrent();
			showError((currentToken != null && currentToken.isValid()) ? 10 : 6);
		}
	}
	
	/**
	 * Removes every adapter row whose invite id matches, together with its bitmap; the refresh is
	 * requested only while resumed.
	 */
	private void removeInvite(long id)
	{
		for (int i = 0; i < adapter.getCount(); i++) {
			QSportClubInviteInfo invite = adapter.getItem(i);
			
			if (invite.id == id) {
				adapter.removeItem(i, invite);
			}
		}
		if (isResumed()) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Starts with the generic message plus the code, so code 42 gives the system-error text
	 * followed by " (42)"; known codes replace it, and being offline overrides any code.
	 */
	private void showError(long errorCode)
	{
		String errorMsg = String.format("%s (%d)", getString(R.string.msg_system_error), errorCode);
		
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			errorMsg = getString(R.string.msg_unable_to_connect);
		} else {
			if ((errorCode == 1) || (errorCode == 3) ||
				(errorCode == 19))
			{
				errorMsg = getString(R.string.msg_request_failed);
			} else if (errorCode == 6) {
				errorMsg = getString(R.string.msg_login_failed);
				// Code 6 also clears the current access token, so later requests do not reuse it.
				NetAccessToken.setCurrent(null);
			} else if (errorCode == 7) {
				errorMsg = getString(R.string.msg_service_unavailable);
			} else if (errorCode == 20) {
				errorMsg = getString(R.string.msg_only);
			} else if (errorCode == 21) {
				errorMsg = getString(R.string.msg_only_players);
			}
		}
		// A dialog is shown only while resumed and only if none is showing; otherwise a toast is
		// used, as it needs no fragment transaction.
		if (isResumed()) {
			FragmentManager fm = getChildFragmentManager();
			
			if ((MessageDialog)fm.findFragmentByTag("DIALOG_MSG") == null) {
				DialogFragment dlg = MessageDialog.newInstance(-1, R.mipmap.ic_launcher, getString(R.string.app_name), errorMsg, getString(android.R.string.ok), null);
				dlg.setCancelable(true);
				dlg.show(fm, "DIALOG_MSG");
			}
		} else {
			Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The null check and reset let onPause run repeatedly and let onResume register a new
	 * receiver.
	 */
	private void unregisterPushReceiver()
	{
		if (pushReceiver != null) {
			getActivity().unregisterReceiver(pushReceiver);
			pushReceiver = null;
		}
	}
	
	/**
	 * Clears the field so registerStreetViewReceiver can register again when the view is
	 * recreated.
	 */
	private void unregisterStreetViewReceiver()
	{
		if (streetViewReceiver != null) {
			getActivity().unregisterReceiver(streetViewReceiver);
			streetViewReceiver = null;
		}
	}

}
