/*
 * Handles each intent on the IntentService worker thread, arriving as a wakeful intent from
 * AlarmReceiver. If this app's accessibility service is enabled and the current SIM serial matches
 * the one saved in the "topup_shared" preferences, it asks the Phone application object for the
 * phone number and then the balance. Otherwise it only logs a warning. In every case it ends by
 * releasing the wake lock the receiver took.
 */
package com.cydanex.topup;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

public class SchedulingService extends IntentService {
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    public static final int NOTIFICATION_ID = 1;
    /**
     * This flag is reset and recomputed on each call to isAccessibilityServiceEnabled.
     */
    static boolean accessibilityServiceEnabled;
    public static final String TAG = "SchedulingService";

    public SchedulingService() {
        super("SchedulingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (isAccessibilityServiceEnabled() == true) {
            Context context = getApplicationContext();
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("topup_shared", Context.MODE_PRIVATE);
            // The value is null if no serial was ever saved, and that case is treated like a
            // changed SIM.
            String simSerial = sharedPreferences.getString("simSerial", null);
            // Don't make the USSD requests if the SIM has changed since the app was set up,
            // so as not to spam another SIM's account.
            if(simSerial != null && simSerial.equals(telephonyManager.getSimSerialNumber())) {
                // The application context must be a Phone instance for this cast to succeed.
                Phone myPhone = (Phone) getApplicationContext();
                myPhone.getPhoneNumber();
                myPhone.requestBalance();
            } else {
                Log.w(TAG, "This is a new Sim!!");
            }
        } else {
            Log.w(TAG, "Accessibility Service is not enabled!!!");
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        AlarmReceiver.completeWakefulIntent(intent);
    }

    /**
     * The list is filtered to FEEDBACK_GENERIC, the feedback type MyAccessibilityService sets, and
     * entries are matched by package name. Any enabled generic-feedback service from
     * com.cydanex.topup therefore counts as enabled.
     */
    private boolean isAccessibilityServiceEnabled(){
        // Returns the list of enabled accessibility services with generic feedback.
        AccessibilityManager accessibilityManager = (AccessibilityManager) getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> accessibilityServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
        if (accessibilityServices.isEmpty() == true) {
            Log.w(TAG, "topup USSD service is not enabled");
            return false;
        }
        else {
            // The flag is cleared before the scan so that a true result from an earlier call
            // cannot carry over.
            accessibilityServiceEnabled = false;
            for (int i = 0; i < accessibilityServices.size(); i++) {
                Log.i(TAG, "Enabled Accessibility Services count: " + accessibilityServices.size());
                String acs = accessibilityServices.get(i).getResolveInfo().serviceInfo.applicationInfo.packageName;
                Log.i(TAG, "Enabled Accessibility Service (" + i + ") is: " + acs);
                //if the name of the running service is the same as my app's then it is enabled
                if (acs.equals("com.cydanex.topup")) {
                    accessibilityServiceEnabled = true;
                }
            }
            if (accessibilityServiceEnabled == false) {
                Log.w(TAG, "topup USSD service is not enabled.");
                return false;
            } else if (accessibilityServiceEnabled == true) {
                Log.i(TAG, "topup USSD service is enabled.");
                return true;
            } else {
                Log.w(TAG, "Something weird happended.");
                return false;
            }
        }
    }
}
