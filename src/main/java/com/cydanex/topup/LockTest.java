/*
 * Reports whether the device has lock-screen protection by combining the pattern setting with
 * KeyguardManager's secure-keyguard check; the pattern check runs first and, when true, skips the
 * second.
 */
package com.cydanex.topup;

import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class LockTest {

    final static String TAG = "LockTest";

    public static boolean doesDeviceHaveSecuritySetup(Context context) {
        return LockTest.isPatternSet(context) || LockTest.isPassOrPinSet(context);
    }

    private static boolean isPatternSet(Context context) {
        boolean isPatternSet = true;
        ContentResolver cr = context.getContentResolver();
        try {
            // A missing setting throws SettingNotFoundException, handled below as no pattern; only
            // the stored value 1 counts as set, so 0 or any other value gives false.
            int lockPatternEnable = Settings.Secure.getInt(cr, Settings.Secure.LOCK_PATTERN_ENABLED);
            isPatternSet  = lockPatternEnable == 1 ? true : false;
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, e.getMessage());
            isPatternSet = false;
        }
        return isPatternSet;
    }

    private static boolean isPassOrPinSet(Context context){
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardSecure();
    }
}
