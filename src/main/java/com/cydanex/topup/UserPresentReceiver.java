/*
 * Stores the uptime at which the broadcast arrives in the static Phone.userPresentTime. The uptime
 * is counted in milliseconds since boot and excludes deep sleep.
 */
package com.cydanex.topup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class UserPresentReceiver extends BroadcastReceiver {

	static final String TAG = "UserPresentReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive()");
		/*
		 * Records the uptime at which this broadcast was received.
		 */
		Phone.userPresentTime = SystemClock.uptimeMillis();
	}
}
