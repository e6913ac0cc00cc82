/*
 * Shows one push message as a dialog-style screen with an avatar, a title, the text and one action
 * button, then finishes on any button or background click. The message can come from the launching
 * intent, from saved state, from onNewIntent, or live from a local broadcast, and it is kept in
 * currentMessage. The topic string travels with it and picks between sports rendering and friend
 * rendering. onResume draws whatever is current, while the broadcast listener draws at once only
 * while resumed, so a message that arrives in the background appears on the next resume.
 */
package com.branotix.fenvazo.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.club.FriendCache;
import app.fitness.UserProfile.PushMessage2;
import permission.PermissionHelper;
import util.LinkUtils;

import com.branotix.ilib.gcm.PushMessage;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.pals.FriendItem;
import com.branotix.fenvazo.ui.pals.PalsHelper;
import com.branotix.fenvazo.ui.pals.QSportClubTeamManageActivity;

public class MessageDialogActivity extends FragmentActivity {

	/**
	 * True only between onResume and onPause; the broadcast listener checks it before touching
	 * views.
	 */
	private boolean resumed;
	/**
	 * Matched by substring rather than equality: any value containing "qsports" selects sports
	 * rendering and the link-only button path, and anything else selects the friend path.
	 */
	private String topic = "ilife";

	private PushMessageReceiver2 receiver;
	private PushMessage2 currentMessage;

	private ImageView avatarView;
	private TextView titleView, messageView;
	private Button actionButton;

	private FriendCache accountManager;

	/**
	 * Read once in onCreate; handleIntent, including later calls from onNewIntent, ignores GCM
	 * notification intents while it is false.
	 */
	private boolean permissionGranted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_message);

		// Registered before the views exist; that is harmless because the listener only draws
		// while resumed, and early broadcasts just replace currentMessage.
		registerMessageReceiver();

		// Must run before the else branch below, since handleIntent reads this flag.
		permissionGranted = PermissionHelper.checkPermission(this, 200);

		accountManager = FriendCache.load(getApplicationContext());

		avatarView = (ImageView) findViewById(R.id.avatar);
		titleView = (TextView) findViewById(R.id.title);
		messageView = (TextView) findViewById(R.id.message);
		actionButton = (Button) findViewById(R.id.button_action);

		// The launching intent must carry an action, because it is dereferenced directly.
		if ( getIntent().getAction().equals("ACTION_OPEN_FROM_ACT") ) {
			Bundle b = getIntent().getExtras();
			if ( b != null ) {
				String msgJson = b.getString("message");
				currentMessage = PushMessage2.parseGcmMessage(this, msgJson);
				String btn=currentMessage.fromUid;
				// fromUid must be numeric text; a value of -2 marks a sports-band message, so "-2"
				// sets topic to "qsports" while "1024" leaves "ilife".
				int v_btn=Integer.valueOf(btn);
				if (v_btn==-2) {
					topic = "qsports";
				}
			}

		}else {
			handleIntent(getIntent());
		}

		// Saved state overrides whatever the intent produced, so after recreation the dialog shows
		// the message it already had.
		if ( savedInstanceState != null ) {
			String msgJson = savedInstanceState.getString("message");
			currentMessage = PushMessage2.parseGcmMessage(this, msgJson);
			topic = savedInstanceState.getString("m_topic");
		}

		// Nothing usable was parsed, so the screen closes without drawing anything.
		if ( currentMessage == null ) {
			closeDialog();
			return;
		}

		// The authorization action never shows this dialog: it forwards the full message JSON to
		// DialogThirdPartyAuthorize and finishes.
		if ( currentMessage.action.equals("BUTTON_ACTION_OPEN_AUTH_DLG") ) {
			Intent dialogIntent = new Intent(this, DialogThirdPartyAuthorize.class);
			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle b = new Bundle();
			b.putString("message", currentMessage.toFullJsonString());
			dialogIntent.putExtras(b);
			startActivity(dialogIntent);

			closeDialog();
			return;
		}

		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// A sports message reacts only when its type is TYPE_LOG; otherwise the early
				// return leaves the dialog open.
				if(topic.indexOf("qsports") != -1) {
					// 运动手环的消息
					if(currentMessage.type != PushMessage2.TYPE_LOG) {
						return;
					}
					// 运动信息
					if(!TextUtils.isEmpty(currentMessage.url)) {
						try {
							Uri uri = Uri.parse(currentMessage.url);
							if(uri != null) {
								// Only URIs accepted by LinkUtils.isAllowedUri go to ACTION_VIEW;
								// a rejected or unparsable link still falls through to closing.
								if(LinkUtils.isAllowedUri(uri)) {
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(uri);
									startActivity(i);
								}
							}
						}
						catch(Exception e) {
							// the link could not be opened; just close the dialog
						}
					}
				}
				else {
					if(TextUtils.isEmpty(currentMessage.action)) {
						// An empty action leaves the dialog open, whereas an unknown non-empty
						// action just closes it.
						return;
					}

					if ( currentMessage.action.equals("BUTTON_ACTION_OPEN_FRIEND_MGT_ACT") ) {
						PalsHelper.openFriendManagement(MessageDialogActivity.this, -1, currentMessage);
					} else if ( currentMessage.action.equals("BUTTON_ACTION_OPEN_MSG_ACT") ) {
						PalsHelper.openFriendMessageFromEvent(MessageDialogActivity.this, -1, currentMessage);
				    } else if ( currentMessage.action.equals("BUTTON_ACTION_OPEN_MAIN_ACT") ) {
						Intent i = new Intent(MessageDialogActivity.this, MainActivity.class);
						i.setAction(Intent.ACTION_MAIN);
						i.addCategory(Intent.CATEGORY_LAUNCHER);
						startActivity(i);
					} else if(currentMessage.action.equals("BUTTON_ACTION_OPEN_TEAM_MANAGE_ACT")) {
						Intent i = new Intent(MessageDialogActivity.this, QSportClubTeamManageActivity.class);
						Bundle b = new Bundle();
						b.putInt("def_page", 0);
						i.putExtras(b);
						startActivity(i);
					} else if(currentMessage.action.equals("BUTTON_ACTION_OPEN_URL")) {
						if(!TextUtils.isEmpty(currentMessage.url)) {
							try {
								Uri uri = Uri.parse(currentMessage.url);
								if(uri != null) {
									if(LinkUtils.isAllowedUri(uri)) {
										Intent i = new Intent(Intent.ACTION_VIEW);
										i.setData(uri);
										startActivity(i);
									}
								}
							}
							catch(Exception e) {
								// the link could not be opened; just close the dialog
							}
						}
					}
				}

				// Reached after every non-empty friend action, known or not, and after any sports
				// TYPE_LOG click.
				closeDialog();
			}
		});

		// close via background click
		((ViewGroup) findViewById(R.id.layout_message_dialog)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterMessageReceiver();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent must come first because handleIntent reads getIntent() for the two ACTION_OPEN
		// paths.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// Drawing here rather than in onCreate refreshes the views from the latest currentMessage
		// on every resume.
		if ( currentMessage != null) {
			if (topic.indexOf("qsports") != -1) {
				showSportsMessage(currentMessage);
			} else {
				showMessage(currentMessage);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as full JSON and reparsed in onCreate with the same parser the
		// ACTION_OPEN_FROM_ACT path uses.
		outState.putString("message", currentMessage.toFullJsonString());
		outState.putString("m_topic", topic);
	}

	private void closeDialog() {
		finish();
	}

	private void handleIntent(Intent intent) {
		Bundle b = intent.getExtras();

		// These two actions parse the message from extras and draw at once, and fromUid -2
		// switches to sports layout.
		if (getIntent().getAction().equals("ACTION_OPEN_FROM_ACT") || getIntent().getAction().equals("ACTION_OPEN_FROM_SERVER_MSG")) {
			Bundle bundle = getIntent().getExtras();
			if ( bundle != null) {
				String msgJson = bundle.getString("message");
				currentMessage = PushMessage2.parseGcmMessage(this, msgJson);
				String fromUid = currentMessage.fromUid;
				if (Long.valueOf(fromUid)==-2) {
					//运动手环
					topic = "qsports";
					showSportsMessage(currentMessage);
				}else {
					showMessage(currentMessage);
				}
			}
		}else if( "ACTION_GCM_NOTIFICATION_OPEN".equals(intent.getAction()) && permissionGranted) {
			// The wrapped PushMessage's sender chooses the topic and its payload is parsed to
			// match; a failed parse returns and keeps the previous message. This path does not
			// draw, so onResume shows the result.
			if(b.containsKey("message")) {
				PushMessage pm = new PushMessage(b);
				String from = pm.getFrom();
				if(from.length() > 0) {
					if(from.indexOf("qsports") != -1) {
						topic = "qsports";
					}
				}

				String msg = pm.getMessage();

				// Because this method only ever sets topic to "qsports", a topic left over from an
				// earlier message also steers which parser runs.
				if(topic.indexOf("ilife") != -1) {
					PushMessage2 m = PushMessage2.parse(this, msg);
					if(m == null) {
						return;
					}
					currentMessage = m;
				}
				else if(topic.indexOf("qsports") != -1) {
					PushMessage2 m = PushMessage2.parseFitLog(this, msg);
					if(m == null) {
						return;
					}

					currentMessage = m;
				}
				else if(topic.indexOf("icareu") != -1) {
					PushMessage2 m = PushMessage2.parse(this, msg);
					if(m == null) {
						return;
					}
					currentMessage = m;
				}
			}
		}
	}

	private void registerMessageReceiver() {
		if ( receiver == null ) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(PushMessageReceiver2.ACTION_RECEIVER);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.setPriority(100);
			// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
			ContextCompat.registerReceiver(this, receiver = new PushMessageReceiver2(new PushMessageReceiver2.PushMessageListener() {
				@Override
				public void onMessageReceived(PushMessage2 message)
				{
					currentMessage = message;
					// The check is an exact string match on "-2"; a non-sports message resets a
					// sports topic to "ilife" so that the next resume uses the friend layout.
					boolean sports = "-2".equals(message.fromUid);
					if (sports) {
						topic = "qsports";
					} else if (topic.indexOf("qsports") != -1) {
						topic = "ilife";
					}
					if (resumed) {
						if (sports) {
							showSportsMessage(message);
						} else {
							showMessage(message);
						}
					}
				}
			}), filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}

	private void unregisterMessageReceiver() {
		if ( receiver != null ) {
			unregisterReceiver(receiver);
			// Cleared so that a second call is a no-op.
			receiver = null;
		}
	}

	private void showMessage(PushMessage2 message) {
		// A cached friend entry overrides the name and gender carried in the message, changing the
		// message object itself.
		FriendItem friendItem = accountManager.findFriendByStringId(message.fromUid);
		if(friendItem != null)
		{
			message.userName = friendItem.name;
			message.userGender = friendItem.gender;
		}

		titleView.setText(message.userName);

		// The gender default is shown first so the avatar is never blank; a stored sticker then
		// replaces it, or else an async task fetches userIconUrl into the same view.
		Bitmap bitmap = PalsHelper.defaultSticker(getApplicationContext(), message.userGender);
		avatarView.setImageBitmap(bitmap);

		if (PalsHelper.hasStickerById(getApplicationContext(), message.fromUid)) {
			bitmap = PalsHelper.loadSticker(getApplicationContext(), message.fromUid, message.userGender);
			avatarView.setImageBitmap(bitmap);
		}
		else if(message.userIconUrl != null && message.userIconUrl.length() > 0) {
			new PalsHelper.StickerLoadTask(getApplicationContext(), Long.valueOf(message.fromUid), avatarView, false)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message.userIconUrl);
		}
		messageView.setText(message.message);
	}

	private void showSportsMessage(PushMessage2 message) {
		titleView.setText(message.userName);
		SpannableString ss = new SpannableString(message.message);
		String highlight = message.highlight;
		if(highlight != null && highlight.length() > 0) {
			// Only the first occurrence is styled; with message "Walked 5000 steps" and highlight
			// "5000", underline and blue cover indices 7 to 11.
			int idx = message.message.indexOf(highlight, 0);
			if(idx >= 0) {
				int len = highlight.length();
				ss.setSpan(new UnderlineSpan(), idx, idx + len, 0);
				ss.setSpan(new ForegroundColorSpan(Color.BLUE), idx, idx + len, 0);
			}
		}

		Bitmap bitmap = PalsHelper.loadSticker(getApplicationContext(), message.fromUid, message.userGender);
		avatarView.setImageBitmap(bitmap);

		messageView.setText(ss);
	}

}
