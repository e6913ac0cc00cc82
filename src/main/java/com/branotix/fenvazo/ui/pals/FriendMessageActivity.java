package com.branotix.fenvazo.ui.pals;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;

import app.fitness.UserProfile;

/**
 * The chat with a friend: extras "uid" and "name", or "message" (a received message as JSON). A
 * message typed below the chat goes to the friend through the chat's sendMessage.
 */
public class FriendMessageActivity extends ClubActivity implements FriendChatFragment.ChatCallbacks {

    private String friendUid;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_friend_message;
    }

    @Override
    protected Fragment createFragment(Bundle extras) {
        String uid = extras.getString("uid");
        if (uid == null) {
            UserProfile.PushMessage2 message = UserProfile.PushMessage2.parseGcmMessage(this, extras.getString("message"));
            uid = message != null ? message.fromUid : "";
        }
        friendUid = uid;
        configureActionBar(true, extras.getString("name", ""));
        return FriendChatFragment.newInstance(UserProfile.getInstance(this).uid, uid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    /** Sends the typed text as the other senders of a message build it, and clears the field. */
    private void send() {
        EditText input = findViewById(R.id.chat_input);
        String text = input.getText().toString().trim();
        if (text.isEmpty()) return;
        UserProfile me = UserProfile.load(this);
        ((FriendChatFragment) getSupportFragmentManager().findFragmentById(R.id.club_container)).sendMessage(
                new UserProfile.PushMessage2(System.currentTimeMillis() / 1000, me.uid, friendUid, me.name, me.picUrl,
                        me.gender, text, "BUTTON_ACTION_OPEN_MSG_ACT"));
        input.setText("");
    }

    /** The chat's messages are loaded: it can take new ones. */
    @Override
    public void onListAttached(ListView listView) {
        findViewById(R.id.chat_send).setEnabled(true);
    }

    @Override
    public void onMessageSelected(UserProfile.PushMessage2 message) {
    }

    @Override
    public void onMessageCountChanged(int count) {
    }
}
