package com.branotix.fenvazo.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.fitness.UserProfile;

/** The chat with a friend: extras "uid" and "name", or "message" (a received message as JSON). */
public class FriendMessageActivity extends ClubActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        String uid = extras.getString("uid");
        if (uid == null) {
            UserProfile.PushMessage2 message = UserProfile.PushMessage2.parseGcmMessage(this, extras.getString("message"));
            uid = message != null ? message.fromUid : "";
        }
        configureActionBar(true, extras.getString("name", ""));
        return FriendChatFragment.newInstance(UserProfile.getInstance(this).uid, uid);
    }
}
