/*
 * Lets a user create a club team, or view and edit an existing one: its logo, name, privacy,
 * description and scoring rules, with the member list on the second page of a two-page pager. Bit
 * 1 of editMode marks create mode, where edits only change the local teamInfo until the submit
 * button sends createTeam and then any invites. Bit 0 marks an existing team, where each edit at
 * once calls updateTeam, and editType picks which local field to apply when the server accepts it.
 * Every server call follows the same pattern: an ApiError or a non-zero "result" goes to
 * showError, and a null request means there is no usable access token. A new logo goes from the
 * camera or gallery to a crop activity, is re-saved as JPEG, and is then decoded into a bitmap.
 * onCreate restores state that onSaveInstanceState wrote, and onCreateView needs a non-null
 * teamInfo from it or it finishes the activity.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.club.ClubDataManager;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiError;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiRequestHandle;
import com.branotix.ilib.net.v2.ApiResponse;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.OptionMenuDialog;
import com.branotix.fenvazo.ui.ViewPagerEx;
import app.heartrate.MessageDialog;
import app.heartrate.RuleEditDialog;
import app.heartrate.WaitDialog;
import display.DisplayUtils;
import app.fitness.AppSettings;
import app.fitness.UserProfile;
import util.LinkUtils;
import logging.Logger;
import util.NetworkUtils;
import app.util.AppUtils2;
import app.util.TextInputDialog;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interfaces of its option menus, text and rule dialogs, message dialogs
 * and the two pager pages, so every edit made in those children is routed back through this
 * fragment.
 */
public class TeamEditFragment extends Fragment
implements OptionMenuDialog.OptionSelectListener, TextInputDialog.TextInputListener,
		TeamEditInfoFragment.OnFieldClickListener, MemberListFragment.TeamEditCallbacks,
		RuleEditDialog.RuleEditListener, MessageDialog.MessageDialogListener
{
	private static final String TAG = TeamEditFragment.class.getSimpleName();
			
	private View rootView;
	
	private ViewPagerEx viewPager;
	private TeamPagerAdapter pagerAdapter;
	
	private UserProfile userProfile;
	private boolean online;
	private boolean initialized = true;
	
	private String teamId;
	/**
	 * Handle of the running team-info reload, kept so onDestroyView can cancel it; reloadTeamInfo
	 * is the only place that sets it.
	 */
	private ApiRequestHandle pendingRequest;

	private QSportClubTeamInfo teamInfo;
	/**
	 * Path of the camera output file; it stays empty until a photo is requested, and
	 * deleteTempFiles skips it while it is empty.
	 */
	private String tmpPicFile = "";
	/**
	 * Path the crop activity writes to; the crop result handler reads it, rewrites it as JPEG, and
	 * then deletes it.
	 */
	private String tmpCropFile = "";
	
	private int editMode;				// bit 0: existing team, bit 1: team being created
	
	/**
	 * Pager page (0 info, 1 members) chosen by the two tab buttons; onCreateView opens the pager
	 * on it.
	 */
	private int currentPage;
	private int editType;				// 0 - name, 1 - logo, 2 - privacy, 3 - description, 4 - rules
	/**
	 * Icon URL last handed to a logo download, so refreshViews starts a new download only when the
	 * server URL differs from it.
	 */
	private String logoUrl = "";
	/**
	 * Last state requested through showWait; it is saved and re-applied in onResume, so a wait
	 * dialog that could not be shown while paused appears once the fragment resumes.
	 */
	private boolean showWait = false;
	
	/**
	 * Friends to invite after a new team is created; it is restored from saved state, sendInvites
	 * sends their uids, and showError uses its size to word a duplicate-invite error.
	 */
	private ArrayList<FriendItem> inviteList = new ArrayList<FriendItem>();
	/**
	 * Team members from the last reload; they are handed to the invite screen so it can see who is
	 * already in the team.
	 */
	private ArrayList<FriendItem> memberList = new ArrayList<FriendItem>();
	/**
	 * Uri the camera writes its photo to; it is kept across recreation because the crop step reads
	 * it after the camera returns.
	 */
	private Uri takePicUri = null;
	
	private ImageView logoView;
	private TextView nameView;
	private TextView privacyView;
	private TextView descriptionView;
	private TextView memberCountView;
	/**
	 * Current logo bitmap; it is uploaded by createTeam in create mode, returned by
	 * finishWithResult, and saved with instance state.
	 */
	private Bitmap logoBitmap;
	
	/**
	 * Adds the picked friends to the newly created team, then notifies them and finishes.
	 * teamInfo.teamId must already hold the id returned by createTeam.
	 */
	private void sendInvites() {
		long teamid = Long.valueOf(teamInfo.teamId);
		// Copies the uid of each FriendItem, in list order, into the array the API call expects.
		final long[] memberIds = new long[inviteList.size()];
		for (int i = 0; i < inviteList.size(); i++)
			memberIds[i] = inviteList.get(i).uid;
		ApiRequest request = ApiClient.addTeamMembers(teamid, memberIds,
        		new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response) {
				ApiError error = response.getError();
				if (error == null) {
					JSONObject json = response.getJson();
		    		try {
						long result = json.getLong("result");
						if (result != 0)
						{
							showError((int)result);
							return;
						}
						
			            PalsHelper.sendTeamManageNotice(getContext(), memberIds);						
						finishWithResult();
					} catch (JSONException e) {
						showError(-1);
						e.printStackTrace();
					}
				} else {
					// Code 3 gets special handling. With a single invite it shows the
					// duplicate-invitation message naming that friend; with several invites the
					// team already exists, so the screen finishes anyway.
					if (error.code == 3) {
						if (inviteList.size() == 1)
							showError(error.code);
						else
							finishWithResult();
					} else if (error.code == 22) {
						// Code 22 is reported as the member-limit toast rather than through
						// showError, so no notice dialog appears.
						Toast.makeText(getActivity(), getString(R.string.error_team_member_limit), Toast.LENGTH_LONG).show();
						showWait(false);
					} else {
						showError(error.code);
					}
				}
			}
        });
        // A null request is treated as an auth problem: with a valid token the code is 10 (generic
        // unknown error), and otherwise it is 6, which makes showError clear the token.
        if (request != null) {
        	request.execute();
        } else {
			NetAccessToken token = NetAccessToken.getToken();
        	showError((token != null && token.isValid()) ? 10 : 6);
        }
	}
	
    /**
     * True when bit 1 of editMode is set. For example, editMode 2 or 3 means create mode and 1
     * does not.
     */
    private boolean isCreateMode()
    {
    	return ((editMode & 2) == 2);
    }
    
    /**
     * True when bit 0 of editMode is set. This is cleared to 0 by onMemberChanged, after which
     * edit callbacks no longer send updates.
     */
    private boolean isExistingTeam()
    {
    	return ((editMode & 1) == 1);
    }
    
    /**
     * Fetches the team from the server, replaces memberList and teamInfo, caches the result, and
     * redraws the views if the fragment is resumed. When the network is down it returns after a
     * toast without a request.
     */
    private void reloadTeamInfo()
    {
    	if (!NetworkUtils.isNetworkAvailable(getActivity())) {
    		Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
    		return;
    	}
    	ApiRequest request = ApiClient.fetchTeamInfo(Long.valueOf(teamId), 
    			new ApiRequest.ResponseCallback() {
    		@Override
    		public void onResponse(ApiResponse response) {
    			ApiError error = response.getError();
    			if (error == null) {
    				JSONObject json = response.getJson();
    		    	try {
    					long result = json.getLong("result");
    					if (result == 0) {
    						
    		        		while (memberList.size() > 0) memberList.remove(0);
    		        		memberList = QSportClubTeamInfo.parseMembers(json); 
    					
    		        		QSportClubTeamInfo info = QSportClubTeamInfo.fromJson(json);
    		        		if (info != null) {
    		        			// The fetched info does not carry the rankings the local copy has,
    		        			// so the week and month values are carried over before the old
    		        			// object is replaced.
    		        			int lastWeekRanking = teamInfo.weekRanking;
    			        		int lastMonthRanking = teamInfo.monthRanking;
    		        			teamInfo = info;
    		        			teamInfo.weekRanking = lastWeekRanking;
    			        		teamInfo.monthRanking = lastMonthRanking;
    		        			// The current user being captain switches editMode to 1, so edits
    		        			// made from here on are sent as updates to an existing team.
    		        			if (teamInfo.captainId.equals(userProfile.uid))
    		        				editMode = 1;
    		        			ClubDataManager.saveTeamInfo(getActivity(), teamInfo);
        		        		// A reply that arrives while paused only updates data; onResume
        		        		// later calls refreshViews with the new teamInfo.
        		        		if (isResumed())
        		        			refreshViews();
    		        		}
    					} else {
    						showError((int)result);
    					}
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
    			} else {
    				showError(error.code);
    			}
    			// Cleared on every reply, so onDestroyView never cancels a finished request.
    			pendingRequest = null;
    		}
    	});
    	if (request != null) {
        	pendingRequest = request.execute();
        } else {
			NetAccessToken token = NetAccessToken.getToken();
        	showError((token != null && token.isValid()) ? 10 : 6);
        }    	
    }

	/**
	 * Opens the logo menu (group 0) built from the option strings and the matching icon resource
	 * ids. The TypedArray is recycled once the ids are copied out.
	 */
	private void showLogoOptions()
	{
		String[] options = getResources().getStringArray(R.array.team_logo_options);
    	TypedArray icons = getResources().obtainTypedArray(R.array.team_logo_icons);
    	int[] icon_resources = new int[icons.length()];
    	for (int i = 0; i < icons.length(); i++) {
    		icon_resources[i] = icons.getResourceId(i, 0);
    	}
    	icons.recycle();
    	
    	FragmentManager fm = getChildFragmentManager();
    	// All three option menus share the "OPTION_MENU" tag, so while one is open a second tap
    	// opens nothing.
    	if (fm.findFragmentByTag("OPTION_MENU") == null) {
    		DialogFragment dialog = OptionMenuDialog.newInstance(0, null, options, icon_resources, false);
    		dialog.show(fm, "OPTION_MENU");
    	}
	}
	
	private void showPrivacyOptions()
	{
		String[] options = getResources().getStringArray(R.array.privacy_options);		
		FragmentManager fm = getChildFragmentManager();
    	if (fm.findFragmentByTag("OPTION_MENU") == null) {
    		DialogFragment dialog = OptionMenuDialog.newInstance(1, null, options, null, false);
    		dialog.show(fm, "OPTION_MENU");
    	}
	}
	
	/**
	 * Stores the edit mode bits and team id as arguments. onCreate reads them back, and an empty
	 * id there means a brand-new team.
	 */
	public static TeamEditFragment newInstance(int edit_mode, String teamID) {
		
		TeamEditFragment fragment = new TeamEditFragment();
        Bundle args = new Bundle();
        args.putInt("editMode", edit_mode);
        args.putString("teamID", teamID);
        fragment.setArguments(args);
        return fragment;
	}
	
	/**
	 * Shows a message for a server or client error code. Known codes get their own strings, and
	 * any other code reads as the unknown-error text with the code appended, e.g. "… (10)".
	 */
	private void showError(int error_code)
	{		
		showWait(false);
		String message = String.format("%s (%d)", getString(R.string.unknown_error), error_code);
		
		// With no network, the connection message replaces whatever the code would have shown.
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			message = getString(R.string.network_error);
		} else if (error_code == 3) {
		    if (inviteList.size() == 1)
		    	message = String.format("%s (%s)", getString(R.string.error_duplicated_invitation), inviteList.get(0).name); 
		    else
			    message = getString(R.string.invitation_failed);
		} else if (error_code == 6) {
			message = getString(R.string.bad_token);
			// Code 6 means the token was rejected, so it is cleared here; a later null request
			// then reports 6 again.
			NetAccessToken.setToken(null);
		} else if (error_code == 19) {
			message = getString(R.string.error_invalid_team_id);
		} else if (error_code == 20) {
			message = getString(R.string.error_max_members);
		} else if (error_code == 21) {
			message = getString(R.string.error_max_teams);
		} else if (error_code == 16) {
			message = getString(R.string.max_logo_size_reached);
		}
		
		// Dialogs need a resumed fragment, so when paused the message falls back to a toast. Only
		// one "DIALOG_MSG" notice is shown at a time.
		if (isResumed()) {
			FragmentManager fm = getChildFragmentManager();
			MessageDialog dialog = (MessageDialog)fm.findFragmentByTag("DIALOG_MSG");
			if (dialog == null) {
				DialogFragment newDialog = MessageDialog.newInstance(-1, R.drawable.confirm,
						getString(R.string.title_notice), message, getString(android.R.string.ok), null);
				newDialog.setCancelable(true);
				newDialog.show(fm, "DIALOG_MSG");
			}
		} else {
			Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
		}	
	}
	
	/**
	 * Offers one option that reads as disband for the captain and quit for anyone else. Choosing
	 * it leads to the confirmation in onOptionSelected group 2.
	 */
	private void showTeamOptions()
	{
		String text;
		if (TextUtils.equals(userProfile.uid, teamInfo.captainId))
			text = getString(R.string.disband_team);
		else
			text = getString(R.string.quit_team);
		
		String[] options = {text};		
		FragmentManager fm = getChildFragmentManager();
    	if (fm.findFragmentByTag("OPTION_MENU") == null) {
    		DialogFragment dialog = OptionMenuDialog.newInstance(2, null, options, null, false);
    		dialog.show(fm, "OPTION_MENU");
    	}
	}
	
	/**
	 * Shows or hides the wait dialog. Showing is skipped when not resumed, but the wish is still
	 * recorded in the showWait field so onResume can retry. Hiding uses dismissAllowingStateLoss
	 * so it also works after state is saved.
	 */
	private void showWait(boolean show)
	{
		FragmentManager fm = getChildFragmentManager();
    	WaitDialog dialog = (WaitDialog)fm.findFragmentByTag("DIALOG_WAIT");    	
		if (dialog == null && show) {
			if (isResumed()) {
				WaitDialog.newInstance().show(fm, "DIALOG_WAIT");
			}
		} else if (dialog != null && show == false) {
			dialog.dismissAllowingStateLoss();
		}
		showWait = show;
	}

	/**
	 * Starts the system crop activity at a 1:1 aspect ratio, writing to a fresh temp file whose
	 * path is kept in tmpCropFile for the 304 result. No bitmap is returned in the intent.
	 */
	private void cropImage(Uri uri)
	{
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("return-data", false);
		tmpCropFile = PalsHelper.tempPathWithFlag(getActivity(), "png", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tmpCropFile)));
		// If no activity handles the crop action, the exception is dropped and no result arrives.
		try {
			startActivityForResult(intent, 304);        		
		} catch (Exception err) {}
	}

	/**
	 * Lights the dot for the given page and dims the other. For page 1, dot1 gets its off image
	 * and dot2 its on image.
	 */
	private void updatePageIndicator(int page)
	{
		Logger.debug(TAG, "updateCurrentPage -> " + page);
		int dots[][] = { {R.id.team_pager_dot1, R.drawable.page_dot_on_1_hd, R.drawable.page_dot_off_1_hd},
				{R.id.team_pager_dot2, R.drawable.page_dot_on_2_hd, R.drawable.page_dot_off_2_hd}};
		for (int i = 0; i < dots.length; i++) {
			ImageView dot = (ImageView)rootView.findViewById(dots[i][0]);
			int resId = (i == page) ? dots[i][1] : dots[i][2];
			dot.setImageResource(resId);
		}
	}

	/**
	 * Sets both teamInfo.privacy and the label, so the model and the view stay in step. A value
	 * that is neither hidden nor visible leaves both unchanged.
	 */
	private void setPrivacyText(int privacy)
	{
		if (privacy == QSportClubTeamInfo.PRIVACY_HIDDEN) {
			teamInfo.privacy = QSportClubTeamInfo.PRIVACY_HIDDEN;
			privacyView.setText(toSpannable(getString(R.string.privacy_private_text)));
		} else if (privacy == QSportClubTeamInfo.PRIVACY_VISIBLE) {
			teamInfo.privacy = QSportClubTeamInfo.PRIVACY_VISIBLE;
			privacyView.setText(toSpannable(getString(R.string.privacy_public_text)));
		}
	}
	
	/**
	 * Replaces teamInfo's rules with fresh TeamRule copies, so later changes to the caller's list
	 * or rule objects do not reach teamInfo.
	 */
	private void setRules(ArrayList<QSportClubTeamInfo.TeamRule> rules)
	{
		while (teamInfo.rules.size() > 0)
			teamInfo.rules.remove(0);
	
		for (int i = 0; i < rules.size(); i++) {
			QSportClubTeamInfo.TeamRule rule = rules.get(i);
			QSportClubTeamInfo.TeamRule r = new QSportClubTeamInfo.TeamRule(rule.type, rule.condition, rule.minimum, rule.points);
			teamInfo.rules.add(r);
		}
	}
	
	/**
	 * Redraws the rules text on the info page. It does nothing if that page fragment has not been
	 * created yet.
	 */
	private void updateRulesView()
	{
		String ruleText = rulesToText(teamInfo.rules);
		Fragment fragment = getPageFragment(0);
		if (fragment instanceof TeamEditInfoFragment)
			((TeamEditInfoFragment)fragment).setTeamRuleDescription(ruleText);
	}
	
	/**
	 * Rounds the rating to half stars: a fraction of 0.5 or less adds a half star and anything
	 * above 0.5 adds a full one. For example, 3.3 gives 3 full and a half, 3.7 gives 4 full, and
	 * 3.0 gives 3 full.
	 */
	private void updateRatingStars()
	{
		int fullStars = (int)teamInfo.rating;
		double r = teamInfo.rating - fullStars;
		boolean half = false;
		
		if (r > 0 && r <= 0.5)
			half = true;
		else if (r > 0.5)
			fullStars++;
		
		drawStars(fullStars, half);
	}
	
	/**
	 * Sends the whole team state to the server with one field changed, as picked by the caller,
	 * and on success applies only the field that editType names. Callers set editType before
	 * calling. The privacy value true means PRIVACY_VISIBLE, and a null logo or rules list is
	 * passed on as null.
	 */
	private void updateTeam(final String teamName, final boolean privacy, final String description,
			ArrayList<QSportClubTeamInfo.TeamRule> rules, final Bitmap logo)
	{
		final int activityMask = (int)PalsHelper.getActivityMask();
		
		// The roster stays null when no rules are given; otherwise only rules with a condition and
		// points are converted.
		ApiClient.RosterEntry entries[] = null;
		if (rules != null)
			entries = toRosterEntries(rules);
		
		UserProfile profile = UserProfile.getInstance(getContext());
		// Uses the profile region when it is set, otherwise the default region from LinkUtils.
		String country = profile.region.isEmpty() ? LinkUtils.getDefaultRegion(getContext()) : profile.region;
		
		ApiRequest request = ApiClient.updateTeam(Long.valueOf(teamId), privacy, activityMask, country,
        		teamName, description, entries, logo,
        		new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response) {
				// The wait dialog is hidden first, on every reply, because showError and the
				// success path both leave the screen open.
				showWait(false);
				ApiError error = response.getError();
				if (error == null) {
					JSONObject json = response.getJson();
		    		try {
						long result = json.getLong("result");
						if (result == 0) {
							
							// editType decides which view to update. For example, a rename passes
							// the new name with the current privacy, description and rules, and
							// only name and nameView change here.
							if (editType == 0) {
								teamInfo.name = teamName;
								nameView.setText(toSpannable(teamInfo.name));
							} else if (editType == 3) {
								teamInfo.description = description;
								Fragment fragment = getPageFragment(0);
								if (fragment instanceof TeamEditInfoFragment)
									((TeamEditInfoFragment)fragment).setTeamDescription(description);
							} else if (editType == 2) {
								// Converts the privacy boolean back to the constant: true gives
								// PRIVACY_VISIBLE and false gives PRIVACY_HIDDEN.
								int privacy_value = (privacy == true) ? QSportClubTeamInfo.PRIVACY_VISIBLE : 
										QSportClubTeamInfo.PRIVACY_HIDDEN;
								setPrivacyText(privacy_value);
							} else if (editType == 1){								
								logoBitmap = logo;
								logoView.setImageBitmap(logo);
								// The accepted logo is also written to the local logo cache under
								// this team id, so later screens load it without a download.
								PalsHelper.saveTeamLogo(getContext(), logoBitmap, Long.valueOf(teamId), false);
							} else if (editType == 4){								
								setRules(rules);
								if (isResumed())
									updateRulesView();
							}
							
							// Marks the team list for refresh and saves the edited teamInfo to the
							// cache before confirming with a toast.
							ClubDataManager.refreshTeams(getContext());
							ClubDataManager.saveTeamInfo(getContext(), teamInfo);
							Toast.makeText(getContext(), getString(R.string.team_updated), Toast.LENGTH_LONG).show();
						} else {
							showError((int)result);
						}
					} catch (JSONException e) {
						showError(-1);
						e.printStackTrace();
					}
				} else {
					showError(error.code);
				}
			}
        });
        if (request != null) {
        	showWait(true);
        	request.execute();
        } else {
			NetAccessToken token = NetAccessToken.getToken();
        	showError((token != null && token.isValid()) ? 10 : 6);
        }
	}	

	/**
	 * Decodes the file at a 256×256 sample size for the create-mode logo. A failed decode keeps
	 * the previous bitmap and shows a toast.
	 */
	private void loadLogoFromPath(String path)
	{
		Bitmap bmp = AppUtils2.decodeSampledBitmap(path, 256, 256);
		if (bmp != null) {
			logoBitmap = bmp;
			logoView.setImageBitmap(bmp);
		} else {
			Toast.makeText(getActivity(), getString(R.string.failed_to_load_file), Toast.LENGTH_SHORT).show();
		}		
	}
	
	/**
	 * Brings every view in line with teamInfo: logo, name, privacy, captain, member count, stars,
	 * rules and description, and captain-only edit modes on both pages.
	 */
	private void refreshViews()
	{
		// Downloads the logo in the background only when the icon URL is non-empty and changed,
		// which avoids a second download on each resume.
		if (teamInfo.iconUrl.length() > 0 && !teamInfo.iconUrl.equals(logoUrl)) {
			logoUrl = teamInfo.iconUrl;
        	new PalsHelper.TeamLogoLoadTask(getContext(), Long.valueOf(teamInfo.teamId),
        			logoView, true, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, teamInfo.iconUrl);
		}
		String teamName = new String((teamInfo.name.length() > 0) ? teamInfo.name : "");
		nameView.setText(toSpannable(teamName));
			
		// The captain sees the editable text colour and other members see the dark one; create
		// mode keeps the layout's colours.
		if (!isCreateMode()) {	
			nameView.setTextColor((teamInfo.captainId.equals(userProfile.uid) ? getResources().getColor(R.color.primary_text) :
				getResources().getColor(R.color.primary_dark_text)));
		}
		
		setPrivacyText(teamInfo.privacy);
		
		if (!isCreateMode()) {	
			privacyView.setTextColor((teamInfo.captainId.equals(userProfile.uid) ? getResources().getColor(R.color.primary_text) :
				getResources().getColor(R.color.primary_dark_text)));
		}
		
		if (!isCreateMode()) {
			descriptionView.setText(teamInfo.getCaptainDisplayName());
		}
		
		// The count shown is memberCount plus one. For example, memberCount 4 is displayed as 5.
		memberCountView.setText(String.format(getString(R.string.team_member_count_format), teamInfo.memberCount + 1));
		ViewGroup vgTeamStarsLayout = (ViewGroup)rootView.findViewById(R.id.team_stars_layout);
		// Stars are redrawn only once drawStars has filled the layout after the first layout pass,
		// because drawing needs a measured width.
		if (vgTeamStarsLayout.getChildCount() > 0)
			updateRatingStars();
		
		String ruleText = rulesToText(teamInfo.rules);
		Fragment fragment = getPageFragment(0);
		if (fragment instanceof TeamEditInfoFragment)
			((TeamEditInfoFragment)fragment).setTeamRuleDescription(ruleText);
		
		// Only the captain of an existing team puts the info page into edit mode, and further down
		// the member page as well.
		if (!isCreateMode() && teamInfo.captainId.equals(userProfile.uid)) {
			if (fragment instanceof TeamEditInfoFragment)
				((TeamEditInfoFragment)fragment).enterEditMode();
		}
		
		String description = teamInfo.description;
		fragment = getPageFragment(0);
		if (fragment instanceof TeamEditInfoFragment)
			((TeamEditInfoFragment)fragment).setTeamDescription(description);
		
		if (!isCreateMode() && teamInfo.captainId.equals(userProfile.uid)) {
			fragment = getPageFragment(1);
			if (fragment instanceof MemberListFragment)
				((MemberListFragment)fragment).enterEditMode();
		}
		
		// The hosting activity's title is set to the quit-team menu string for the captain and
		// cleared for everyone else.
		if (!isCreateMode()) {
	        FragmentActivity activity = getActivity();
			if (activity instanceof QSportClubMyTeamActivity)
				((QSportClubMyTeamActivity)activity).setTeamTitle(teamInfo.captainId.equals(userProfile.uid) ?
					getString(R.string.menu_quit_team) : "");   	
		}
	}
	
	/**
	 * Draws the stars after the next global layout, when the star layout has a width. The listener
	 * removes itself so it runs once.
	 */
	private void setupRatingLayout()
	{
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				updateRatingStars();
			}
		});
	}
	
	/**
	 * Rebuilds the five-star row from scratch: full stars, then an optional half star, then empty
	 * stars up to five, each 10dp square with a 3dp left gap except the first. The stars are
	 * wrapped into rows as wide as the layout allows.
	 */
	private void drawStars(int fullStars, boolean has_half)
	{
		ArrayList<ImageView> starList = new ArrayList<ImageView>();
		ViewGroup vgTeamStarsLayout = (ViewGroup)rootView.findViewById(R.id.team_stars_layout);
		if (vgTeamStarsLayout.getChildCount() > 0)
			vgTeamStarsLayout.removeAllViews();
		
		int starSpace = 3;
		int maxStars = 5;
		int nStarSize = 10;
		// Stars per row is the layout width divided by one star's pixel size. For example, a 100px
		// width with 30px stars gives 3 per row, so 5 stars form rows of 3 and 2.
		int nStarsPerLine = vgTeamStarsLayout.getWidth() / (int)DisplayUtils.dpToPx(nStarSize, getContext());
		// Counts down as stars are added. It still equals maxStars only before the first star,
		// which is how the half and empty stars know to drop their left margin. If fullStars is
		// above five it goes negative and no empty stars are added.
		int blankStars = maxStars;
		
		for (int i = 0; i < fullStars; i++) {
			ImageView image = new ImageView(getContext());
			image.setImageResource(R.drawable.full_star);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)DisplayUtils.dpToPx(nStarSize, getContext()),
					(int)DisplayUtils.dpToPx(nStarSize, getContext()));
			float left = (i == 0) ? 0.0f :
					(float)starSpace;
			params.setMargins((int)DisplayUtils.dpToPx(left, getContext()), 0, 0, 0);
			image.setLayoutParams(params);
			starList.add(image);
			blankStars--;
		}
				
		if (has_half) {
			ImageView image = new ImageView(getContext());
			image.setImageResource(R.drawable.half_star);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)DisplayUtils.dpToPx(nStarSize, getContext()),
					(int)DisplayUtils.dpToPx(nStarSize, getContext()));
			float left = (blankStars == maxStars) ? 0.0f :
				(float)starSpace;
			params.setMargins((int)DisplayUtils.dpToPx(left, getContext()), 0, 0, 0);
			image.setLayoutParams(params);
			starList.add(image);
			blankStars--;
		}
		
		int emptyCount = blankStars;
		for (int i = 0; i < emptyCount; i++) {
			ImageView image = new ImageView(getContext());
			image.setImageResource(R.drawable.empty_star);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)DisplayUtils.dpToPx(nStarSize, getContext()),
					(int)DisplayUtils.dpToPx(nStarSize, getContext()));
			float left = (blankStars == maxStars) ? 0.0f :
				(float)starSpace;
			params.setMargins((int)DisplayUtils.dpToPx(left, getContext()), 0, 0, 0);
			image.setLayoutParams(params);
			starList.add(image);
			blankStars--;
		}

		ArrayList<LinearLayout> rowList = new ArrayList<LinearLayout>();
		LinearLayout rowLayout = null;
		for (int i = 0; i < starList.size(); i++) {
			// A new horizontal row starts every nStarsPerLine stars, and each star goes into the
			// most recent row.
			if (i % nStarsPerLine == 0) {
				rowLayout = new LinearLayout(getContext());
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);
				rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				rowList.add(rowLayout);
			}			
			rowLayout.addView(starList.get(i));				
		}
		
		for (int i = 0; i < rowList.size(); i++)
			vgTeamStarsLayout.addView(rowList.get(i));
	}

	/**
	 * Returns RESULT_OK to the calling activity with teamInfo as JSON under "teamInfo" and, when
	 * present, the logo bitmap under "teamLogo", then finishes the activity.
	 */
	private void finishWithResult()
	{
		showWait(false);
		Intent intent = new Intent();
    	Bundle bundle = new Bundle();    	
        bundle.putString("teamInfo", teamInfo.toJsonString());
        
        Bitmap teamLogo = logoBitmap;
        if (teamLogo != null)
            bundle.putParcelable("teamLogo", teamLogo);        
        
        intent.putExtras(bundle);        
        getActivity().setResult(Activity.RESULT_OK, intent);
	    getActivity().finish();
	}	
	
	/**
	 * Validates and submits a new team in one createTeam request that includes the rules and logo.
	 * On success it records the new id and captain, caches the team and logo locally, and then
	 * invites friends or finishes.
	 */
	private void submitNewTeam()
	{
		// An empty name stops submission and shows a warning naming the team-name field; no
		// request is made.
		if (teamInfo.name.isEmpty()) {
			DialogFragment dialog = MessageDialog.newInstance(0, R.drawable.confirm,
			getString(R.string.title_warning),
			String.format(getString(R.string.invalid_field_error), getString(R.string.hint_team_name)),
			getString(android.R.string.ok), "");
			dialog.setCancelable(true);
			FragmentManager fm = getChildFragmentManager();
			if (fm.findFragmentByTag("WARNING_MSG") == null)
			dialog.show(fm, "WARNING_MSG");
			return;
		}	
		
		// Passes inviteList to the member page's setFriends before the request is built.
		setFriendsOnMembers(inviteList);
		
		ApiClient.RosterEntry entries[] = toRosterEntries(teamInfo.rules);
		// Despite its name, privacyProtected is true when the privacy is PRIVACY_VISIBLE, matching
		// the boolean that updateTeam takes.
		final boolean privacyProtected = (teamInfo.privacy == QSportClubTeamInfo.PRIVACY_VISIBLE) ? true : false;
		final int activityMask = (int)PalsHelper.getActivityMask();
		
		UserProfile profile = UserProfile.getInstance(getContext());
		String country = profile.region.isEmpty() ? LinkUtils.getDefaultRegion(getContext()) : profile.region;
		final String description = teamInfo.description.isEmpty() ? "" : teamInfo.description;
		
		ApiRequest request = ApiClient.createTeam(privacyProtected, activityMask, country, teamInfo.name,
				description, entries, logoBitmap,
        		new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response) {
				ApiError error = response.getError();
				if (error == null) {
					JSONObject json = response.getJson();
		    		try {
						long result = json.getLong("result");
						if (result == 0) {
							// The server's numeric team id becomes teamInfo.teamId in decimal
							// text. sendInvites parses it back with Long.valueOf.
							long teamid = json.getLong("teamid");
							teamInfo.teamId = String.format("%d", teamid);
							teamInfo.captainId = userProfile.uid;
							teamInfo.captainPhoto = userProfile.picUrl;
							teamInfo.captainName = userProfile.name;
							ClubDataManager.addTeamInfo(getContext(), teamInfo);
							
							// The local logo cache is keyed by the new team id, so the team shows
							// its logo without a download.
							if (logoBitmap != null)
								PalsHelper.saveTeamLogo(getContext(), logoBitmap, teamid, false);							
							
							// With invites pending, the screen is finished by sendInvites once
							// they are sent; otherwise it finishes here.
							if (inviteList.size() > 0) {
								sendInvites();
							} else {
								finishWithResult();
							}
						} else {
							showError((int)result);
						}
					} catch (JSONException e) {
						showError(-1);
						e.printStackTrace();
					}
				} else {
					showError(error.code);
				}
			}
        });
        if (request != null) {
        	showWait(true);
        	request.execute();
        } else {
			NetAccessToken token = NetAccessToken.getToken();
        	showError((token != null && token.isValid()) ? 10 : 6);
        }		
	}

	/**
	 * Removes the MediaStore "external" files row whose data path equals the file's canonical
	 * path. If nothing matched and the absolute path differs, it retries with that path.
	 * Canonicalisation failure falls back to the absolute path. The file itself is not deleted
	 * here.
	 */
	public static void deleteMediaFile(final ContentResolver resolver, final File file) {
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = file.getAbsolutePath();
        }
        final Uri uri = MediaStore.Files.getContentUri("external");
        final int result = resolver.delete(uri,
                MediaStore.Files.FileColumns.DATA + "=?", new String[] { canonicalPath });
        if (result == 0) {
            final String absolutePath = file.getAbsolutePath();
            if (!absolutePath.equals(canonicalPath)) {
                resolver.delete(uri,
                        MediaStore.Files.FileColumns.DATA + "=?", new String[] { absolutePath });
            }
        }
    }
	
	/**
	 * Deletes the camera and crop temp files, swallowing every error. The camera file's MediaStore
	 * row is removed first, since the camera path may come from an inserted MediaStore entry.
	 */
	private void deleteTempFiles()
	{
		if (!tmpPicFile.isEmpty()) {		
			try {
				File file = new File(tmpPicFile);
				try {
					ContentResolver resolver = getContext().getContentResolver();
					deleteMediaFile(resolver, file);
				} catch (Exception e) {
				
				}
		    	if (file.exists())
		    	    file.delete();
			} catch (Exception err) {
			
			}
		}
		
		if (!tmpCropFile.isEmpty()) {		
			try {
		    	File file = new File(tmpCropFile);
		    	if (file.exists())
		    	    file.delete();
			} catch (Exception err) {
			
			}
		}
	}
	
	/**
	 * Sends leaveTeam for the given id, which is used for both disbanding and quitting. On success
	 * it drops the team from the local cache and finishes the activity.
	 */
	private void disbandTeam(final String teamIdText)
	{
		ApiRequest request = ApiClient.leaveTeam(Long.valueOf(teamIdText),
        		new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response) {
				showWait(false);
				ApiError error = response.getError();
				if (error == null) {
					JSONObject json = response.getJson();
		    		try {
						long result = json.getLong("result");
						if (result == 0) {
							ClubDataManager.removeTeamInfo(getActivity(), teamIdText);
							getActivity().finish();							
						} else {
							showError((int)result);
						}
					} catch (JSONException e) {
						showError(-1);
						e.printStackTrace();
					}
				} else {
					showError(error.code);
				}
			}
        });
        if (request != null) {
        	showWait(true);
        	request.execute();
        } else {
			NetAccessToken token = NetAccessToken.getToken();
        	showError((token != null && token.isValid()) ? 10 : 6);
        }
	}

	/**
	 * Looks up a pager page by the tag FragmentPagerAdapter gives its fragments,
	 * "android:switcher:<pager id>:<page>". It returns null if the page was never created; the
	 * offscreen limit of 2 keeps both pages alive once built.
	 */
	private Fragment getPageFragment(int page)
	{
		FragmentManager fm = getChildFragmentManager();
		return fm.findFragmentByTag(
			"android:switcher:" + R.id.team_view_pager + ":" + page);
	}

	/**
	 * Does nothing when the member page is absent, since the instanceof check also fails for null.
	 */
	private void setFriendsOnMembers(ArrayList<FriendItem> friendList)
	{
		Fragment fragment = getPageFragment(1);
		if (fragment instanceof MemberListFragment) {
			((MemberListFragment)fragment).setFriends(friendList);
		}
	}
	
	public void onRequestFailed(int requestCode, String errorMsg)
	{
	}
	
	/**
	 * Dispatches the three option menus by group: 0 is the logo source (0 camera, 1 gallery), 1 is
	 * privacy (0 visible, any other hidden), and 2 is the disband or quit action.
	 */
	@Override
	public void onOptionSelected(int menuGroup, int optionId, String title)
	{
		if (menuGroup == 0) {		
			// The camera path first inserts a MediaStore entry and reads its file path. If that
			// fails, it uses a temp file Uri. The chosen Uri is saved in takePicUri for the crop
			// step.
			if (optionId == 0) {			
				try {
			        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			        try {
			        	ContentValues values = new ContentValues();
			            values.put(MediaStore.Images.Media.TITLE, "temp.jpg");
			            takePicUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	    		        tmpPicFile = getImagePath(getContext(), takePicUri);
			        } catch (Exception e) {
			        	// getImagePath throws when the query fails, which lands here and switches
			        	// to a plain temp file.
			        	tmpPicFile = PalsHelper.tempPathWithFlag(getActivity(), "png", true);
			        	takePicUri = Uri.fromFile(new File(tmpPicFile));
					}
			        
			        intent.putExtra(MediaStore.EXTRA_OUTPUT, takePicUri);
			        startActivityForResult(intent, 302);
				} catch (Exception err) {					
					Toast.makeText(getActivity(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
				}
	
			} else if (1 == optionId) {			
				try {
				    Intent intent = new Intent(Intent.ACTION_PICK);
				    intent.setType("image/*");		        	
			        startActivityForResult(intent, 303);
				} catch (Exception err) {					
					Toast.makeText(getActivity(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
				}
			}			
		} else if (menuGroup == 1) {			
			if (isCreateMode()) {
				// In create mode the choice only changes the local teamInfo and label; it is sent
				// later by createTeam.
				int privacy = (optionId == 0) ? QSportClubTeamInfo.PRIVACY_VISIBLE : QSportClubTeamInfo.PRIVACY_HIDDEN;
				setPrivacyText(privacy);
			} else if (isExistingTeam()) {				
				boolean protectedMode = (optionId == 0) ? true : false;
				// A request is sent only when the choice differs from the current privacy. For
				// example, choosing option 0 on a team that is already visible does nothing.
				boolean privacyChanged = !(protectedMode == (teamInfo.privacy == QSportClubTeamInfo.PRIVACY_VISIBLE));
				if (privacyChanged) {
					editType = 2;
					updateTeam(teamInfo.name, protectedMode, teamInfo.description, teamInfo.rules, null);
				}
			}
		} else if (menuGroup == 2) {
			// Leadership decides the prompt wording. Confirming returns result code 1 to
			// onDialogPositive.
			String name = userProfile.uid;
			boolean leader = TextUtils.equals(name, teamInfo.captainId);
			FragmentManager fm = getChildFragmentManager();
			MessageDialog dialog = (MessageDialog)fm.findFragmentByTag("DIALOG_MSG_DISBAND");
			if (dialog == null) {
				String message = leader ? getString(R.string.disband_team_prompt) :
					getString(R.string.quit_team_prompt);
			
				DialogFragment newDialog = MessageDialog.newInstance(1, R.drawable.question, getString(R.string.title_notice),
						message, getString(android.R.string.ok), getString(android.R.string.cancel));
				newDialog.setCancelable(true);
				newDialog.show(fm, "DIALOG_MSG_DISBAND");
			}
		}
	}
	
	/**
	 * Result code 1 is the disband or quit confirmation from group 2 of onOptionSelected.
	 */
	@Override
	public void onDialogPositive(int resultCode)
	{
		if (resultCode == 1) {
			disbandTeam(teamId);
		}
	}
	
	/**
	 * Opens the friend picker. For an existing team it passes the team id, invite mode and current
	 * members. In create mode it hands a new list to the member page's setFriends and bundles that
	 * same list as "memberList". The picker is started from the activity with request code 308.
	 */
	@Override
	public void onInviteClicked()
	{
		Intent intent = new Intent(getActivity(), QSportClubFindTeamMemberActivity.class);
		Bundle bundle = new Bundle();
		if (!isCreateMode()) {
			bundle.putString("team_id", teamId);
			bundle.putBoolean("inviteMode", true);
			bundle.putParcelableArrayList("memberList", memberList);
		} else {
			Fragment fragment = getPageFragment(1);
			if (fragment instanceof MemberListFragment) {
				ArrayList<FriendItem> friends = new ArrayList<FriendItem>();
				((MemberListFragment)fragment).setFriends(friends);
				bundle.putParcelableArrayList("memberList", friends);
			}
		}
		intent.putExtras(bundle);
		getActivity().startActivityForResult(intent, 308);
	}
	
	/**
	 * Receives text-dialog results: usage 0 is the team name and usage 3 is the description. Text
	 * equal to what is already displayed is ignored.
	 */
	@Override
	public void onConfirmed(int usage, String text)
	{
		if (usage == 0) {
			// In create mode a new name is only stored locally; for an existing team it goes
			// through updateTeam with editType 0 and the view changes on success.
			if (!nameView.getText().toString().equals(text)) {
				if (isCreateMode()) {
					teamInfo.name = text;
					nameView.setText(toSpannable(text));
				} else if (isExistingTeam()) {
					editType = 0;
					updateTeam(text, teamInfo.privacy == QSportClubTeamInfo.PRIVACY_VISIBLE,
							teamInfo.description, teamInfo.rules, null);
				}
			}
		} else if (usage == 3) {
			Fragment fragment = getPageFragment(0);
			if (fragment instanceof TeamEditInfoFragment) {
				TeamEditInfoFragment infoFragment = (TeamEditInfoFragment)fragment;
				// The description is compared with what the info page shows, so nothing happens if
				// that page is not present.
				if (!infoFragment.getTeamDescription().equals(text)) {
					if (isCreateMode()) {
						teamInfo.description = text;
						infoFragment.setTeamDescription(text);
					} else if (isExistingTeam()) {
						editType = 3;
						updateTeam(teamInfo.name, teamInfo.privacy == QSportClubTeamInfo.PRIVACY_VISIBLE,
								text, teamInfo.rules, null);
					}
				}
			}
		}
	}
	
	@Override
	public void onCancelled(int requestCode)
	{		
	}
	
	/**
	 * Called after the member page removes a member. Lowers memberCount, caches it, drops the
	 * first memberList entry with that uid, and redraws the count.
	 */
	@Override
	public void onMemberRemoved(long memberId)
	{
		teamInfo.memberCount--;
		ClubDataManager.saveTeamInfo(getActivity(), teamInfo);
		
		if (memberList != null) {
			for (int i = 0; i < memberList.size(); i++) {
  				FriendItem member = memberList.get(i);
  				if (member.uid == memberId) {
  					memberList.remove(i);
  					break;
  				}
  			}
		}
		
		// The displayed count keeps the plus-one used elsewhere. For example, memberCount 5
		// becomes 4 and 5 is shown.
		memberCountView.setText(String.format(getString(R.string.team_member_count_format), teamInfo.memberCount + 1));
	}
	
	/**
	 * Opens the multi-line description dialog (usage 3, 128 character limit) when the id equals
	 * nameFieldId, and the rule editor when it equals descriptionFieldId. Each dialog opens once
	 * per tag.
	 */
	@Override
	public void onFieldClicked(int fieldId)
	{
		if (fieldId == TeamEditInfoFragment.nameFieldId) {
			FragmentManager fm = getChildFragmentManager();
			Fragment fragment = fm.findFragmentByTag("EDIT_TEAM_DESCRIPTION");
			if (fragment == null) {
				DialogFragment dialog = TextInputDialog.newInstance(3,
						InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
						getString(R.string.label_description),
						teamInfo.description, 128, 0, true);
				dialog.show(fm, "EDIT_TEAM_DESCRIPTION");
				dialog.setCancelable(true);				
			}
		} else if (fieldId == TeamEditInfoFragment.descriptionFieldId) {			
			FragmentManager fm = getChildFragmentManager();
			if (fm.findFragmentByTag("EDIT_TEAM_RULE") == null) { 
				DialogFragment dialog = RuleEditDialog.newInstance(teamInfo);
	            // The rule editor cannot be dismissed by tapping outside; it reports back through
	            // onRulesChanged.
	            dialog.setCancelable(false);
	            dialog.show(fm, "EDIT_TEAM_RULE");
			}
		}
	}
	
	public void onSelectionChanged(int id)
	{
	}
	
	/**
	 * Called when the captaincy passes to another member. Stores the new captain, caches it, sets
	 * editMode to 0 (neither create nor existing bit), greys the editable fields, leaves edit mode
	 * on the info page, and broadcasts a team refresh.
	 */
	@Override
	public void onMemberChanged(FriendItem captain)
	{
		descriptionView.setText(captain.getDisplayName());
		teamInfo.captainId = String.valueOf(captain.uid);
		teamInfo.captainName = captain.name;
		teamInfo.captainPhoto = captain.iconUrl;
		ClubDataManager.saveTeamInfo(getActivity(), teamInfo);		
		// With editMode 0, the name, privacy, description and rule callbacks no longer send
		// updates.
		editMode = 0;
		
	    UserProfile userProfile = UserProfile.getInstance(getContext());
		if (!userProfile.uid.equalsIgnoreCase(String.valueOf(captain.uid))) {			
			nameView.setTextColor(getResources().getColor(R.color.primary_dark_text));
			privacyView.setTextColor(getResources().getColor(R.color.primary_dark_text));
		}
		Fragment fragment = getPageFragment(0);
		if (fragment instanceof TeamEditInfoFragment)
			((TeamEditInfoFragment)fragment).exitEditMode(captain);		
		
		if (!isCreateMode()) {
	        FragmentActivity activity = getActivity();
			if (activity instanceof QSportClubMyTeamActivity)
				((QSportClubMyTeamActivity)activity).setTeamTitle("");   	
		}
		
        // The local broadcast action is the app's pals action string followed by
        // "PALS_ACTION_COMMAND", with "team_refresh" set to true.
        String PalsActionCommand = getString(R.string.pals_broadcast_action)
                + "PALS_ACTION_COMMAND";                    
        
        Intent intentCommand = new Intent(PalsActionCommand);
        intentCommand.putExtra("team_refresh", true);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intentCommand);	
	}
	
	/**
	 * The parameter holds the edited rules and shadows the field. In create mode the rules are
	 * copied into the field's teamInfo; for an existing team they are sent with editType 4 and
	 * copied in only after the server accepts them.
	 */
	@Override
	public void onRulesChanged(QSportClubTeamInfo teamInfo)
	{
		if (isCreateMode()) {
			setRules(teamInfo.rules);
			updateRulesView();
		} else if (isExistingTeam()) {				
			editType = 4;
			updateTeam(this.teamInfo.name,
					this.teamInfo.privacy == QSportClubTeamInfo.PRIVACY_VISIBLE ? true : false, this.teamInfo.description,
					teamInfo.rules, null);
		}
	}
	
	/**
	 * Drives the logo pipeline and the invite picker by request code: 302 camera then crop, 303
	 * gallery pick then crop, 304 crop result, and 308 picked friends. Any non-OK result deletes
	 * the temp files.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (resultCode == Activity.RESULT_OK) {					
			// Crops the camera photo from takePicUri, which must have been kept or restored since
			// the camera was launched.
			if (requestCode == 302) {
				try {
					cropImage(takePicUri);
				} catch (Exception e) {
					String message = e.toString();
					Toast.makeText(getActivity(), "Failed to create photo sticker.\n" + message, Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == 304) {
				// Decodes the crop output with rotation applied at a 256×256 sample size, deletes
				// the file, then saves the decoded bitmap back to the same path as JPEG.
				Bitmap bmp = AppUtils2.decodeRotatedBitmap(tmpCropFile, 256, 256);				
				try {
			    	File file = new File(tmpCropFile);
			    	if (file.exists())
			    	    file.delete();
				} catch (Exception err) {					
				}
				
				boolean succeeded = AppUtils2.saveBitmapAsJpeg(tmpCropFile, bmp);
				if (succeeded) {
					// A new team only loads the file into logoBitmap for createTeam. An existing
					// team decodes it again and uploads it through updateTeam with editType 1.
					if (isCreateMode()) {
						loadLogoFromPath(tmpCropFile);
					} else {				
						Bitmap bmpLogo = AppUtils2.decodeSampledBitmap(tmpCropFile, 256, 256);
						
						if (bmpLogo != null) {
							editType = 1;
							updateTeam(teamInfo.name,
									teamInfo.privacy == QSportClubTeamInfo.PRIVACY_VISIBLE ?
											true : false, teamInfo.description, teamInfo.rules, bmpLogo);
						}
					}
				} else {
					Toast.makeText(getActivity(), getString(R.string.failed_to_load_file), Toast.LENGTH_SHORT).show();
				}
				// The temp files are removed whether or not the logo was saved.
				deleteTempFiles();
			} else if (requestCode == 303 && intent != null) {
				Uri selectedImgUri = intent.getData();
	            try {
	            	cropImage(selectedImgUri);
				} catch (Exception e) {
					String message = String.format("%s", getActivity().getString(R.string.unknown_error)) + "(" + e.toString() + ")";
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == 308) {				
				Fragment fragment = getPageFragment(1);					
				final Bundle bundle = intent.getExtras();					
	            if (bundle != null && bundle.containsKey("result")) {
	            	ArrayList<FriendItem> results = bundle.getParcelableArrayList("result");
	            	for (int i = 0; i < results.size(); i++) {
	            		FriendItem item = results.get(i);
	            		if (fragment instanceof MemberListFragment) {
	            			MemberListFragment memberList = (MemberListFragment)fragment;
	            			if (memberList.hasFriend(item)) {
		            			Toast.makeText(getContext(), getString(R.string.already_invited),
		            					Toast.LENGTH_LONG).show();
	            			} else {
	            				memberList.refreshFriend(item);	
	            			}
	            		}
		            }
	            }
			}	
		} else {
        	deleteTempFiles();
	    }
	}
	
	@Override
	public void onAttach(Activity activity)
	{
	    super.onAttach(activity);
	}
	
	/**
	 * Reads the mode and team id from the arguments; saved state, when present, overrides them and
	 * restores the edit-in-progress fields. With no saved state, an empty team id starts a blank
	 * team and any other id loads the cached team.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		userProfile = UserProfile.getInstance(getContext());

		Bundle args = getArguments();
		if (args != null) {
			editMode = args.getInt("editMode");
			teamId = args.getString("teamID");
		}
		
		if (savedInstanceState != null)
		{
			editMode = savedInstanceState.getInt("editMode");
			teamId = savedInstanceState.getString("teamID");
			tmpPicFile = savedInstanceState.getString("m_tmpPicFile");
			tmpCropFile = savedInstanceState.getString("m_tmpCropFile");
			editType = savedInstanceState.getInt("m_editType");
			showWait = savedInstanceState.getBoolean("m_showWait");
			logoUrl = savedInstanceState.getString("m_logoURL");
			
	        if (savedInstanceState.containsKey("m_bmpTeamLogo"))
	            logoBitmap = savedInstanceState.getParcelable("m_bmpTeamLogo");
	        
			// Invites are restored from "invite_list_count" and keys "invite_0", "invite_1" and so
			// on, skipping empty entries.
			if (savedInstanceState.containsKey("invite_list_count")) {
				while (inviteList.size() > 0) inviteList.remove(0);
				int count = savedInstanceState.getInt("invite_list_count");
				for (int i = 0; i < count; i++) {
					String key = String.format("invite_%d", i);
					String text = savedInstanceState.getString(key);
					if (text.length() > 0) {
						FriendItem item = FriendItem.fromString(text);
						inviteList.add(item);
					}
				}				
			}
			
			if (savedInstanceState.containsKey("m_takePicUri")) {
				String uriText = savedInstanceState.getString("m_takePicUri");
				if (!uriText.equals("")) takePicUri = Uri.parse(uriText);
			}
			
			// If the saved JSON cannot be parsed the exception is dropped and teamInfo stays null,
			// so onCreateView finishes the activity.
			if (savedInstanceState.containsKey("m_teamInfo")) {
				String text = savedInstanceState.getString("m_teamInfo");
				try {
					teamInfo = QSportClubTeamInfo.fromJsonString(text);
				} catch (Exception e) {					
				}
			}
		} else {		
			// Loads the team from ClubDataManager; if it is not cached and that returns null,
			// onCreateView finishes the activity.
			if (teamId.length() <= 0) {
				teamInfo = new QSportClubTeamInfo();
			} else {
				teamInfo = ClubDataManager.getTeamInfo(getContext(), teamId);
			}
		}
	}
	
	/**
	 * When the superclass supplies no animation but a non-zero animation resource is given, that
	 * resource is loaded and given a listener whose callbacks do nothing.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
	{
		Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        
        if(anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if(anim != null)
            	anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationStart(Animation animation) {}
            	});
        }

        return anim;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
    	super.onCreateOptionsMenu(menu, inflater);
	    inflater.inflate(R.menu.options_menu, menu);
	    
	    // The generic option item from the shared menu is hidden here; the leave-team item is
	    // handled in onOptionsItemSelected.
	    MenuItem optionItem = menu.findItem(R.id.action_option);
	    if (optionItem != null)
	    	optionItem.setVisible(false);
	}
	
	/**
	 * On touch down, calls DisplayUtils.resetView on the other two of the name, logo and privacy
	 * views. Returning false lets the click listeners still run.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int[] item_ids = {R.id.team_name_text, R.id.team_logo_image, R.id.team_privacy_text};
			int pointer_id = event.getAction() & MotionEvent.ACTION_MASK;
			if (pointer_id == MotionEvent.ACTION_DOWN) {
				for (int i = 0; i < item_ids.length; i++) {
					View item = rootView.findViewById(item_ids[i]);
					if (item != v && item != null) {
						DisplayUtils.resetView(item);
					}						
				}
			}
			return false;
		}		
	};
	
	/**
	 * Builds the screen from teamInfo and editMode: pager and tabs, logo, captain-only click
	 * handlers, then a layout chosen by mode, and finally a reload or an offline refresh.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		rootView = inflater.inflate(R.layout.fragment_team_edit, container, false);
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
	
	    // Without team data there is nothing to edit, so the activity is finished and the bare
	    // view returned.
	    if (teamInfo == null) {
	    	getActivity().finish();
	    	return rootView;
	    }
	    
		pagerAdapter = new TeamPagerAdapter(getChildFragmentManager());
		viewPager = (ViewPagerEx)rootView.findViewById(R.id.team_view_pager);
		viewPager.setAdapter(pagerAdapter);
		// Keeping both pages alive lets getPageFragment find them by tag while the other page is
		// showing.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {			
			@Override
			public void onPageSelected(int position) {			
				updatePageIndicator(position);
			}
		});
		
		Button btnTeamInfo = (Button)rootView.findViewById(R.id.team_info_button);
		btnTeamInfo.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				currentPage = 0;
		        viewPager.setCurrentItem(currentPage);				
				updatePageIndicator(currentPage);
			}
		});
		
		Button btnMemberList = (Button)rootView.findViewById(R.id.team_member_button);
		btnMemberList.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				currentPage = 1;
		        viewPager.setCurrentItem(currentPage);				
				updatePageIndicator(currentPage);
			}
		});
		
		viewPager.setCurrentItem(currentPage);
		updatePageIndicator(currentPage);		
		
		logoView = (ImageView)rootView.findViewById(R.id.team_logo_image);
		nameView = (TextView)rootView.findViewById(R.id.team_name_text);
		privacyView = (TextView)rootView.findViewById(R.id.team_privacy_text);
		descriptionView = (TextView)rootView.findViewById(R.id.team_description_text);
		memberCountView = (TextView)rootView.findViewById(R.id.team_member_count_text);
		
		boolean existingTeam = isExistingTeam();
		boolean createMode = isCreateMode();
		
		// The default logo is shown first. Create mode then shows whatever loadTeamLogo returns
		// for the current id, and other modes use the local cache or start a background download.
		Bitmap defaultLogo = PalsHelper.defaultTeamLogo(getContext());
		logoView.setImageBitmap(defaultLogo);
		if (createMode) {
			Bitmap bmp = PalsHelper.loadTeamLogo(getActivity(), teamId);
			logoView.setImageBitmap(bmp);
		} else {
			logoUrl = teamInfo.iconUrl;
			if (!PalsHelper.hasTeamLogo(getContext(), teamInfo.teamId)) {
				if (teamInfo.iconUrl.length() > 0) {
					defaultLogo = PalsHelper.defaultTeamLogo(getContext());
					logoView.setImageBitmap(defaultLogo);
					new PalsHelper.TeamLogoLoadTask(getContext(), Long.valueOf(teamInfo.teamId),
		        			logoView, true, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, teamInfo.iconUrl);
				}
			} else {
				Bitmap bmp = PalsHelper.loadTeamLogo(getContext(), teamInfo.teamId);
				logoView.setImageBitmap(bmp);
			}
		}
			
		logoView.setOnTouchListener(touchListener);
		logoView.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Only the captain can open the logo, name and privacy editors; others' taps
				// return here.
				if (!(userProfile.uid.equals(teamInfo.captainId)))
					return;
				showLogoOptions();
			}
		});
		
		nameView.setOnTouchListener(touchListener);
		nameView.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if (!(userProfile.uid.equals(teamInfo.captainId)))
					return;
							
				FragmentManager fm = getChildFragmentManager();
				Fragment fragment = fm.findFragmentByTag("EDIT_TEAM_NAME");
				if (fragment == null) {
					// The name dialog uses usage 0, which onConfirmed maps to a rename, and allows
					// up to 64 characters.
					DialogFragment dialog = TextInputDialog.newInstance(0,
							InputType.TYPE_CLASS_TEXT, getString(R.string.hint_team_name),
							teamInfo.name, 64, 1, true);
					dialog.show(fm, "EDIT_TEAM_NAME");
					dialog.setCancelable(true);
				}				
			}
		});				
		
		privacyView.setOnTouchListener(touchListener);
		privacyView.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if (!(userProfile.uid.equals(teamInfo.captainId)))
					return;
								
				showPrivacyOptions();
			}
		});			
				
		// With bit 0 set, the fields are filled for editing. Bit 1 on top of it (editMode 3) hides
		// stars and count and turns the bottom button into submit; otherwise stars are drawn and
		// the disband area is hidden.
		if (existingTeam) {
		
			String teamName = new String((teamInfo.name.length() > 0) ? teamInfo.name : "");
			nameView.setText(toSpannable(teamName));
			
			if (teamInfo.privacy == QSportClubTeamInfo.PRIVACY_HIDDEN)
				privacyView.setText(toSpannable(getString(R.string.privacy_private_text)));
			else if (teamInfo.privacy == QSportClubTeamInfo.PRIVACY_VISIBLE)
				privacyView.setText(toSpannable(getString(R.string.privacy_public_text)));
	
			if (logoBitmap != null) {
				logoView.setImageBitmap(logoBitmap);
			}
			
			if (createMode) {
				ViewGroup vgTeamLevelLayout = (ViewGroup)rootView.findViewById(R.id.team_stars_layout);
				vgTeamLevelLayout.setVisibility(View.GONE);
				memberCountView.setVisibility(View.GONE);
			} else {
				setupRatingLayout();
			
				memberCountView.setText(String.format(getString(R.string.team_member_count_format), teamInfo.memberCount + 1));	
			}
			
			descriptionView.setText(createMode ? userProfile.getDisplayName() : teamInfo.getCaptainDisplayName());
			
			Button btnDisbandTeam = (Button)rootView.findViewById(R.id.disband_team_button);
			if (createMode) {
				btnDisbandTeam.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View v) {
						submitNewTeam();
					}
				});
			} else {
				ViewGroup disbandLayout = (ViewGroup)rootView.findViewById(R.id.disband_layout);
				disbandLayout.setVisibility(View.GONE);
			}
	        
			// A new team belongs to the current user. Privacy defaults to visible only on a fresh
			// start, so a restored choice survives.
			if (isCreateMode()) {
				teamInfo.captainId = userProfile.uid;
				if (savedInstanceState == null)
					teamInfo.privacy = QSportClubTeamInfo.PRIVACY_VISIBLE;
			}
		} else {
			// Without bit 0 the team is shown read-only: dark text colours, no disband area,
			// captain and count shown.
			setupRatingLayout();
			
			String teamName = (teamInfo.name.length() > 0) ? teamInfo.name : "";
			nameView.setText(teamName);
			nameView.setTextColor(getResources().getColor(R.color.primary_dark_text));
			descriptionView.setText(teamInfo.getCaptainDisplayName());
			
			ViewGroup disbandLayout = (ViewGroup)rootView.findViewById(R.id.disband_layout);
			disbandLayout.setVisibility(View.GONE);
			
			memberCountView.setText(String.format(getString(R.string.team_member_count_format), teamInfo.memberCount + 1));
			
			if (teamInfo.privacy == QSportClubTeamInfo.PRIVACY_HIDDEN)
				privacyView.setText(getString(R.string.privacy_private_text));
			else if (teamInfo.privacy == QSportClubTeamInfo.PRIVACY_VISIBLE)
				privacyView.setText(getString(R.string.privacy_public_text));
			privacyView.setTextColor(getResources().getColor(R.color.primary_dark_text));			
		}
		
		// An online screen for a saved team reloads from the server. Offline, refreshViews runs
		// once after the first layout, using cached data.
		online = NetworkUtils.isNetworkAvailable(getActivity());
		if (!(teamId.isEmpty()) && !createMode && online)
			reloadTeamInfo();
		if (!online) {
			Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(
		    		new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					refreshViews();
				}
			});	
		}
		
		// The options menu, which holds the leave-team action, is enabled everywhere except create
		// mode.
		setHasOptionsMenu(isCreateMode() ? false : true);		
		return rootView;
	}
	
	@Override
	public void onDestroy()
	{		
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Only the reload request is tracked, so it is the only one cancelled when the view goes
		// away.
		if (pendingRequest != null)
            pendingRequest.cancel(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_leave_team) {
			showTeamOptions();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause()
	{	
		super.onPause();		
	}	
	
	@Override
	public void onResume()
	{
		online = NetworkUtils.isNetworkAvailable(getActivity());		
		// Re-applies the saved wait-dialog wish now that dialogs can be shown, then redraws from
		// teamInfo.
		showWait(showWait);
		if (teamInfo != null)
			refreshViews();
		super.onResume();
	}
	
	/**
	 * Saves everything onCreate restores: mode, id, temp paths, editType, wait flag, logo URL and
	 * bitmap, camera Uri, invites as FriendItem strings, and teamInfo as JSON.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	
		outState.putInt("editMode", editMode);
		outState.putString("teamID", teamId);
		outState.putString("m_tmpPicFile", tmpPicFile);
		outState.putString("m_tmpCropFile", tmpCropFile);
		outState.putInt("m_editType", editType);
		outState.putBoolean("m_showWait", showWait);
		outState.putString("m_logoURL", logoUrl);
        
        if (takePicUri != null)
        	outState.putString("m_takePicUri", takePicUri.toString());        
        
        Bitmap teamLogo = logoBitmap;
        if (teamLogo != null)
        	outState.putParcelable("m_bmpTeamLogo", teamLogo);

		if (inviteList != null) {
			outState.putInt("invite_list_count", inviteList.size());
			for (int i = 0; i < inviteList.size(); i++) {
				FriendItem item = inviteList.get(i);
				String key = String.format("invite_%d", i);
				outState.putString(key, item.toString());
			}
		}
		
		if (teamInfo != null)
			outState.putString("m_teamInfo", teamInfo.toJsonString());
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);		
	}
	
	/**
	 * Supplies the two pager pages. Page 0 is the info fragment, which gets the rules text only in
	 * create mode; page 1 is the member list.
	 */
	public class TeamPagerAdapter extends FragmentPagerAdapter {
		public TeamPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    @Override
	    public int getCount() {
	        return 2;
	    }

	    @Override
	    public Fragment getItem(int index) {
	    	
	    	Fragment fragment = null;
	    	if (index == 0) {
	    		boolean createMode = (editMode & 2) == 2;
	    		fragment = TeamEditInfoFragment.newInstance(teamId, editMode, teamInfo.description,
	    				createMode ? rulesToText(teamInfo.rules) : "");
	    	} else if (index == 1) {
	    		fragment = MemberListFragment.newInstance(teamInfo, editMode);	
	    	}
	    	    	
	        return fragment;
	    }
	}
    
	/**
	 * Returns the file path stored in MediaStore's DATA column for the Uri. A failed query throws
	 * to the caller, and the cursor is closed in every case.
	 */
	public String getImagePath(Context context, Uri uri)
	{
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(uri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	// Only rules with both a condition and points are sent.
	private ApiClient.RosterEntry[] toRosterEntries(ArrayList<QSportClubTeamInfo.TeamRule> rules)
	{
		// Two passes are used: the first counts the rules to be sent so the array is sized
		// exactly, and the second fills it in the same order.
		int validRuleCount = 0;
		for (int i = 0; i < rules.size(); i++) {
			QSportClubTeamInfo.TeamRule rule = rules.get(i);
			if ((rule.condition == -1) || (rule.points == -1))
				continue;
			validRuleCount++;
		}
		
		ApiClient.RosterEntry entries[] = new ApiClient.RosterEntry[validRuleCount];
		
		int nValidRuleIdx = 0;
		for (int i = 0; i < rules.size(); i++) {
			QSportClubTeamInfo.TeamRule rule = rules.get(i);
			if ((rule.condition == -1) || (rule.points == -1))
				continue;
			ApiClient.RosterEntry entry = new ApiClient.RosterEntry();
			// Maps rule types to wire values: basic 0, bonus 1, extra 2. Any other type leaves
			// entry.type unassigned here.
			if (rule.type == QSportClubTeamInfo.TeamRule.TYPE_BASIC)
				entry.type = 0;
			else if (rule.type == QSportClubTeamInfo.TeamRule.TYPE_BONUS)
				entry.type = 1;
			else if (rule.type == QSportClubTeamInfo.TeamRule.TYPE_EXTRA)
				entry.type = 2;
			entry.condition = rule.condition;
			entry.points = rule.points;
			
			// A minimum of zero or less is sent as -1. For example, a rule with minimum 0 goes out
			// with minimum -1.
			if (rule.minimum > 0)
			 entry.minimum = rule.minimum;
			else
			 entry.minimum = -1;
			
			entries[nValidRuleIdx] = entry;
			nValidRuleIdx++;
		}
		
		return entries;
	}

	/**
	 * Joins the text of each rule with "\r\n" after every rule except the last, skipping rules
	 * whose text is empty. For example, two rules give "A\r\nB".
	 */
	private String rulesToText(ArrayList<QSportClubTeamInfo.TeamRule> rules)
	{
		String text = "";
		for (int i = 0; i < rules.size(); i++) {
			QSportClubTeamInfo.TeamRule rule = rules.get(i);
			String ruleText = ruleToText(rule);
			if (ruleText.length() > 0) {					
				if (i < rules.size() - 1)
					ruleText += "\r\n";
				text += ruleText;
			}
		}
		return text;
	}
	
	/**
	 * Formats one rule with the shared team_rule_basic_format string from five parts: condition
	 * label, condition value, unit, points, and an optional minimum clause. A rule with condition
	 * -1, or of an unknown type, gives "".
	 */
	private String ruleToText(QSportClubTeamInfo.TeamRule rule)
	{
	    DecimalFormat formatter = new DecimalFormat("###,###,###");
	    DecimalFormat formatter2 = new DecimalFormat("###,###,###.#");
	    
	    boolean isMetric = AppSettings.getInstance(getActivity()).isMetric();	    
		if (rule.condition == -1)
			return "";
		else if (rule.type == QSportClubTeamInfo.TeamRule.TYPE_BASIC) {
			String cond_text = getString(R.string.team_rule_basic_condition);
			// Basic and extra rules show the condition as a whole number with grouping. For
			// example, 12000 prints as "12,000" in a comma-grouping locale; zero or less prints
			// nothing.
			String rule_param = String.format("%s", rule.condition > 0 ? formatter.format(rule.condition) : "");
			String point = getString(R.string.point_unit);
			String point_count = String.format("%s", rule.points > 0 ? formatter.format(rule.points) : "");
			String min_dist = String.format("%s", rule.minimum > 0 ? formatter.format(rule.minimum) : "");
			String min_dist_text = (rule.minimum > 0) ? String.format(getString(R.string.team_rule_min_movement),
					min_dist, point) : "";
			return String.format(getString(R.string.team_rule_basic_format), cond_text,
					rule_param, point, point_count, min_dist_text);
		} else if (rule.type == QSportClubTeamInfo.TeamRule.TYPE_BONUS) {			
			String cond_text = getString(R.string.team_rule_bonus_condition);
			// Bonus values are divided by 1000 and shown in km, or converted to miles when the
			// unit setting is not metric. For example, 12345 becomes 12.345 and prints as "12.3"
			// in km.
			double cond_value = (double)rule.condition / 1000.0;
			if (!isMetric) cond_value = AppUtils2.kmToMiles(cond_value);
			String rule_param = String.format("%s", rule.condition > 0 ?
					formatter2.format(cond_value) : "");
			
			String point = getString(isMetric ? R.string.point_unit_km : R.string.point_unit_mile);
			String point_count = String.format("%s", rule.points > 0 ? formatter.format(rule.points) : "");
			// The bonus minimum is scaled and converted the same way as the condition, and is left
			// out when it is zero or less.
			double min_dist_value = (double)rule.minimum / 1000.0;
			if (!isMetric) min_dist_value = AppUtils2.kmToMiles(min_dist_value);
			String min_dist = String.format("%s", rule.minimum > 0 ? formatter2.format(min_dist_value) : "");
			String min_dist_text = (rule.minimum > 0) ? String.format(getString(R.string.team_rule_min_movement),
					min_dist, point) : "";
			return String.format(getString(R.string.team_rule_basic_format), cond_text,
					rule_param, point, point_count, min_dist_text);
		} else if (rule.type == QSportClubTeamInfo.TeamRule.TYPE_EXTRA) {			
			String cond_text = getString(R.string.team_rule_extra_condition);
			String rule_param = String.format("%s", rule.condition > 0 ? formatter.format(rule.condition) : "");
			String point = getString(R.string.point_unit_time);
			String point_count = String.format("%s", rule.points > 0 ? formatter.format(rule.points) : "");
			String min_dist = String.format("%s", rule.minimum > 0 ? formatter.format(rule.minimum) : "");
			String min_dist_text = (rule.minimum > 0) ? String.format(getString(R.string.team_rule_min_movement),
					min_dist, point) : "";
			return String.format(getString(R.string.team_rule_basic_format), cond_text,
					rule_param, point, point_count, min_dist_text);
		} else {
			return "";				
		}
	}
	
	/**
	 * Wraps plain text as a SpannableString for the text views.
	 */
	private SpannableString toSpannable(String text)
	{
		return new SpannableString(text);
	}
}
