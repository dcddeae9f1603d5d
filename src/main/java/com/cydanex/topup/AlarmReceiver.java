package com.cydanex.topup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * Fires the auto-update alarm. Each alarm starts SchedulingService with a wakeful intent, which
 * the service releases when it is done.
 */
public class AlarmReceiver extends WakefulBroadcastReceiver {

    static final String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive(), starting SchedulingService");
        startWakefulService(context, new Intent(context, SchedulingService.class));
    }

    /**
     * Sets an inexact repeating alarm that broadcasts to this receiver. "NORMAL", the only
     * interval in use, repeats every two hours, the age at which Phone counts a balance stale.
     */
    public void setAlarm(Context context, String updateInterval) {
        Log.i(TAG, "setAlarm(), interval " + updateInterval);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, AlarmReceiver.class), 0);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR * 2,
                AlarmManager.INTERVAL_HOUR * 2, alarmIntent);
    }
}
