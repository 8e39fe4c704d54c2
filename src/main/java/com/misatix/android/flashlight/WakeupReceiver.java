/*
 * Receives the auto-off alarm broadcast and relaunches TorchModeActivity with EXTRA_ID, so
 * onCreate switches the flash off.
 */
package com.misatix.android.flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WakeupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.d("WakeupReceiver", "onReceive(" + intent.getAction()
				+ ") extra = " + intent.getLongExtra("EXTRA_ID", -1));

		final Intent i = new Intent(context, TorchModeActivity.class);
		// NEW_TASK lets a receiver context start an activity, and CLEAR_TOP drops any activities
		// above an existing instance.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("EXTRA_ID", 123);

		context.startActivity(i);
	}
}
