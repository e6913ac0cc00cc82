/*
 * Handles the GCM relay broadcast by passing its parcelable "gcm-content" PushMessage to
 * PalsHelper.handlePushMessage; any other action is ignored.
 */
package com.branotix.fenvazo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.branotix.ilib.gcm.PushMessage;
import com.branotix.fenvazo.ui.pals.PalsHelper;

public class PushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.branotix.gcm.ACTION_RECV_MESSAGE".equals(action))
		{
			PushMessage pm = intent.getParcelableExtra("gcm-content");
			PalsHelper.handlePushMessage(context, pm);
		}
	}

	public static void startSync(Context context) {
	}

	public static void stopSync(Context context){

	}

	private static final String tag=PushMessageReceiver.class.getSimpleName();
}
