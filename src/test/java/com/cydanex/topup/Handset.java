/*
 * Test helper that plays the phone under Robolectric. It sets the SIM and service state on the
 * shadow TelephonyManager and the enabled list on the shadow AccessibilityManager, and it builds
 * the dialog events and buttons that MyAccessibilityService receives. Most setters end by idling
 * the main looper, so receivers and posted work have run before the test checks anything. nextDial
 * polls for the app's ACTION_CALL. reset drains the AsyncTask serial executor and clears the
 * non-final statics of Phone and MyAccessibilityService, so tests can share one JVM.
 */
package com.cydanex.topup;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The phone that Robolectric plays for the tests: its SIM, its service, its accessibility
 * settings, and a clean process for the next test.
 */
final class Handset {

    static Phone phone() {
        // The test application is expected to be Phone; any other class makes this cast throw.
        return (Phone) RuntimeEnvironment.getApplication();
    }

    /** The app's settings, "topup_shared". */
    static SharedPreferences stored() {
        return phone().getSharedPreferences("topup_shared", Context.MODE_PRIVATE);
    }

    static ShadowTelephonyManager telephony() {
        return shadowOf(phone().getSystemService(TelephonyManager.class));
    }

    /** A ready SIM in a Thai phone, announced the way the phone does it. */
    static void insertSim(String hni, String serial, String subscriberId) {
        // Every value set here is read by Phone when the SIM_STATE_CHANGED broadcast below
        // arrives. SimTest checks the same values in the stored settings.
        ShadowTelephonyManager telephony = telephony();
        telephony.setSimOperator(hni);
        telephony.setSimOperatorName("Carrier " + hni);
        telephony.setSimCountryIso("th");
        telephony.setSimSerialNumber(serial);
        telephony.setSubscriberId(subscriberId);
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        phone().sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        idle();
    }

    static void inService() {
        serviceState(ServiceState.STATE_IN_SERVICE);
    }

    static void serviceState(int state) {
        // A new ServiceState with only its state set; the shadow passes it to the app's listeners,
        // and the idle delivers it.
        ServiceState serviceState = new ServiceState();
        serviceState.setState(state);
        telephony().setServiceState(serviceState);
        idle();
    }

    /** Turns this app's accessibility service on or off in the phone's settings. */
    static void accessibilityService(boolean enabled) {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.applicationInfo = new ApplicationInfo();
        resolveInfo.serviceInfo.applicationInfo.packageName = "com.cydanex.topup";
        // AccessibilityServiceInfo has no public setter for its ResolveInfo, so reflection fills
        // it. Only the package name is filled in, so the entry can be matched to this app by
        // package alone.
        ReflectionHelpers.setField(info, "mResolveInfo", resolveInfo);
        shadowOf(phone().getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(
                enabled ? Collections.singletonList(info) : Collections.<AccessibilityServiceInfo>emptyList());
    }

    /** A button of a dialog; viewId may be null. */
    static AccessibilityNodeInfo button(String text, String viewId) {
        AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
        button.setClassName("android.widget.Button");
        button.setText(text);
        // A null viewId leaves the button with no id, so it can only be found by its text.
        button.setViewIdResourceName(viewId);
        return button;
    }

    /** The event that the phone sends when an AlertDialog with this text and buttons opens. */
    static AccessibilityEvent dialog(String text, AccessibilityNodeInfo... buttons) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName("android.app.AlertDialog");
        for (AccessibilityNodeInfo button : buttons) {
            ((ShadowAccessibilityNodeInfo) Shadow.extract(node)).addChild(button);
        }
        ReflectionHelpers.callInstanceMethod(node, "setSealed",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setClassName("android.app.AlertDialog");
        // The package com.android.phone is the one MyAccessibilityService lists in its
        // packageNames when it connects.
        event.setPackageName("com.android.phone");
        event.getText().add(text);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(node);
        return event;
    }

    static boolean clicked(AccessibilityNodeInfo button) {
        // True once ACTION_CLICK has been performed on this node.
        return ((ShadowAccessibilityNodeInfo) Shadow.extract(button)).getPerformedActions()
                .contains(AccessibilityNodeInfo.ACTION_CLICK);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the app has dialled, and returns the dial. */
    static Intent nextDial() throws InterruptedException {
        // Sixty tries of 50 ms wait about three seconds. Each sleep gives background threads time
        // to post work, and the idle then runs it; null is returned if no ACTION_CALL was started.
        for (int i = 0; i < 60; i++) {
            Intent started = shadowOf(phone()).getNextStartedActivity();
            if (started != null && Intent.ACTION_CALL.equals(started.getAction())) {
                return started;
            }
            Thread.sleep(50);
            idle();
        }
        return null;
    }

    /**
     * Ends the app's USSD tasks and clears the statics that outlive a test in this JVM, so that
     * the next test's Phone starts as in a new process.
     */
    static void reset() throws Exception {
        CountDownLatch drained = new CountDownLatch(1);
        // A no-op queued on the serial executor runs only after every task queued before it. While
        // waiting, clearing pendingUssdRequest every 100 ms lets a task waiting on that flag end.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        while (!drained.await(100, TimeUnit.MILLISECONDS)) {
            MyAccessibilityService.pendingUssdRequest = false;
        }
        for (Class<?> c : new Class<?>[] {Phone.class, MyAccessibilityService.class}) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Every static field that isn't final goes back to its default: false for a
                // boolean, 0 for an int or long, and null for any other type.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    field.setAccessible(true);
                    Class<?> type = field.getType();
                    field.set(null, type == boolean.class ? (Object) false
                            : type == int.class ? (Object) 0
                            : type == long.class ? (Object) 0L : null);
                }
            }
        }
        // Drops the LocalBroadcastManager singleton, so receivers registered in one test, such as
        // MyAccessibilityServiceTest's, don't get the next test's broadcasts and the next instance
        // is bound to the new application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
