/*
 * Restores the periodic update alarm after the device restarts. On the boot-completed broadcast it
 * reads the auto-update flag and interval from the private "topup_shared" preferences, the same
 * file and key that MainActivity's checkbox writes. It calls AlarmReceiver.setAlarm with that
 * interval only when the flag is on and an accessibility service from this package is enabled. Any
 * other broadcast action is ignored.
 */
package com.cydanex.topup;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

public class BootReceiver extends BroadcastReceiver {

    final static String TAG = "BootReceiver";

    /**
     * One AlarmReceiver held by this receiver and used only to call setAlarm; it is not registered
     * for any broadcast here.
     */
    AlarmReceiver alarm = new AlarmReceiver();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.i(TAG, "onReceive(), Intent received BOOT_COMPLETED");
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "topup_shared", Context.MODE_PRIVATE);
            // Defaults to false, so on a device where the checkbox was never touched no alarm is
            // scheduled.
            boolean autoUpdateEnabled = sharedPreferences.getBoolean(
                    "autoUpdateEnabled", false);
            Log.i(TAG, "onReceive(), AutoUpdate is " + autoUpdateEnabled);
            // Falls back to "NORMAL" when no interval was ever saved; the string goes to setAlarm
            // unchanged.
            String updateInterval = sharedPreferences.getString(
                    "UPDATE_INTERVAL", "NORMAL");
            Log.i(TAG, "onReceive(), AutoUpdate interval is " + updateInterval);

            boolean isAccessibilityServiceEnabled = isAccessibilityServiceEnabled(context);
            Log.i(TAG, "onReceive(), Accessibility Service is " + isAccessibilityServiceEnabled);

            // Both conditions are needed: with the flag on but the service turned off in settings,
            // no alarm is set.
            if (autoUpdateEnabled && isAccessibilityServiceEnabled) {
                Log.i(TAG, "onReceive(), Setting Alarm service.");
                alarm.setAlarm(context, updateInterval);
            }
        }
    }

    /**
     * Returns true as soon as any enabled service belongs to the package "com.cydanex.topup",
     * scanning the list in order and stopping at the first match; an empty list gives false at
     * once.
     */
    private boolean isAccessibilityServiceEnabled(Context context) {
        boolean isAccessibilityServiceEnabled;
        AccessibilityManager accessibilityManager = (AccessibilityManager)
                context.getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Only services registered with generic feedback are listed, so this package's service is
        // found only if it declares that feedback type.
        List<AccessibilityServiceInfo> enabledAccessibilityServicesList = accessibilityManager.
                getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);

        if (enabledAccessibilityServicesList.isEmpty()) {
            Log.w(TAG, "isAccessibilityServiceEnabled(), USSD Accesibility service is not enabled");
            isAccessibilityServiceEnabled = false;
        } else {
            isAccessibilityServiceEnabled = false;
            // look for this app's service among all enabled services
            for (int i = 0; i < enabledAccessibilityServicesList.size(); i++) {
                Log.i(TAG, "isAccessibilityServiceEnabled(), Enabled Accessibility Services count: "
                        + enabledAccessibilityServicesList.size());
                AccessibilityServiceInfo enabledAccessibilityService = enabledAccessibilityServicesList.get(i);
                String acsString = enabledAccessibilityService.getResolveInfo().serviceInfo.
                        applicationInfo.packageName;
                Log.i(TAG, "isAccessibilityServiceEnabled(), Enabled Accessibility Service (" + i
                        + ") is: " + acsString);

                // Matches on the package name, so any service of this package counts, not one
                // particular service class.
                if (acsString.equals("com.cydanex.topup")) {
                    Log.i(TAG, "isAccessibilityServiceEnabled(), USSD Accesibility service" +
                            " is enabled.");
                    isAccessibilityServiceEnabled = true;
                    break;
                }
            }

            if (!isAccessibilityServiceEnabled) {
                Log.w(TAG, "isAccessibilityServiceEnabled(), USSD Accesibility service is not " +
                        "enabled.");
            }
        }

        return isAccessibilityServiceEnabled;
    }
}
