/*
 * Feeds AlertDialog events built by Handset to MyAccessibilityService. It checks what the service
 * forwards in USSD_RESPONSE local broadcasts, which button it clicks to close the dialog, and how
 * it sets itself up on connect. The ShadowDialogNode shadow gives nodes a lookup by view id over
 * their direct children, so buttons made with an id can be found that way. reply marks a balance
 * request as pending before each event. Each test ends with Handset.reset, which also drops the
 * LocalBroadcastManager holding the receiver registered in setUp.
 */
package com.cydanex.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyAccessibilityServiceTest.ShadowDialogNode.class)
public class MyAccessibilityServiceTest {

    /** The phone's view-id lookup in a dialog window: the dialog's buttons by their ids. */
    @Implements(AccessibilityNodeInfo.class)
    public static class ShadowDialogNode extends ShadowAccessibilityNodeInfo {
        /**
         * The real node that this shadow belongs to, whose children are searched.
         */
        @RealObject AccessibilityNodeInfo node;

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
            List<AccessibilityNodeInfo> found = new ArrayList<AccessibilityNodeInfo>();
            for (int i = 0; i < node.getChildCount(); i++) {
                if (viewId.equals(node.getChild(i).getViewIdResourceName())) {
                    found.add(node.getChild(i));
                }
            }
            return found;
        }
    }

    private MyAccessibilityService service;
    /**
     * Collects each forwarded EVENT_MESSAGE in the order it arrives.
     */
    private final List<String> forwarded = new ArrayList<String>();

    @Before
    public void setUp() {
        service = Robolectric.setupService(MyAccessibilityService.class);
        LocalBroadcastManager.getInstance(Handset.phone()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                forwarded.add(intent.getStringExtra("EVENT_MESSAGE"));
            }
        }, new IntentFilter("USSD_RESPONSE"));
    }

    @After
    public void tearDown() throws Exception {
        Handset.reset();
    }

    private void reply(AccessibilityEvent event) {
        // Sets both flags as a dialled balance request would, so each event counts as that
        // request's reply.
        MyAccessibilityService.pendingUssdRequest = true;
        Phone.pendingUssdRequestType = Phone.CREDIT_BALANCE_REQUEST;
        service.onAccessibilityEvent(event);
        Handset.idle();
    }

    @Test
    public void dialogWithNoRequestPendingIsClosedAsAnAdvertWithin15Seconds() {
        reply(Handset.dialog("Balance 45.50 Baht", Handset.button("OK", null)));
        assertEquals(Arrays.asList("Balance 45.50 Baht"), forwarded);
        // Handling the reply clears the pending flag, so the next dialog counts as unrequested.
        assertFalse(MyAccessibilityService.pendingUssdRequest);

        // Ten seconds after the reply, an unrequested dialog is clicked closed and not forwarded.
        // Sixteen seconds after, one is left alone, so the cut-off lies between 10 and 16 seconds;
        // the test name gives 15.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        AccessibilityNodeInfo advertOk = Handset.button("OK", null);
        service.onAccessibilityEvent(Handset.dialog("Top up now for a bonus!", advertOk));
        Handset.idle();
        assertTrue(Handset.clicked(advertOk));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        AccessibilityNodeInfo laterOk = Handset.button("OK", null);
        service.onAccessibilityEvent(Handset.dialog("Missed call from 0812345678", laterOk));
        Handset.idle();
        assertFalse(Handset.clicked(laterOk));
        assertEquals(1, forwarded.size());
    }

    @Test
    public void replyWithNoTextIsForwardedEmptyAndClosed() {
        AccessibilityNodeInfo ok = Handset.button("OK", null);
        AccessibilityEvent event = Handset.dialog("", ok);
        // Emptying the event's text list makes the forwarded message the empty string.
        event.getText().clear();
        reply(event);
        assertEquals(Arrays.asList(""), forwarded);
        assertTrue(Handset.clicked(ok));
    }

    @Test
    public void closeDialogPrefersButton2ThenButton1ThenOkOrCancel() {
        // With both android ids present, button2 is clicked and button1 is left alone.
        AccessibilityNodeInfo button1 = Handset.button("Send", "android:id/button1");
        AccessibilityNodeInfo button2 = Handset.button("Dismiss", "android:id/button2");
        reply(Handset.dialog("Balance 45.50 Baht", button1, button2));
        assertTrue(Handset.clicked(button2));
        assertFalse(Handset.clicked(button1));

        AccessibilityNodeInfo only1 = Handset.button("Send", "android:id/button1");
        reply(Handset.dialog("Balance 45.50 Baht", only1));
        assertTrue(Handset.clicked(only1));

        // With no ids, the button is chosen by its text, and Cancel is clicked rather than Send.
        AccessibilityNodeInfo send = Handset.button("Send", null);
        AccessibilityNodeInfo cancel = Handset.button("Cancel", null);
        reply(Handset.dialog("Balance 45.50 Baht", send, cancel));
        assertTrue(Handset.clicked(cancel));
        assertFalse(Handset.clicked(send));

        // No known button: the first is clicked, but the dialog doesn't count as closed.
        Phone.pendingScreenLockRequest = true;
        AccessibilityNodeInfo reply = Handset.button("Reply", null);
        reply(Handset.dialog("Balance 45.50 Baht", reply, Handset.button("Send", null)));
        assertTrue(Handset.clicked(reply));
        assertTrue(Phone.pendingScreenLockRequest);
    }

    @Test
    public void connectingSetsServiceInfoAndOpensMainScreenOnlyAfter100Seconds() {
        service.onServiceConnected();
        // The service's info is read by reflection from the field set when the service configures
        // itself.
        AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "mInfo");
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, info.eventTypes);
        assertEquals(AccessibilityServiceInfo.FEEDBACK_GENERIC, info.feedbackType);
        assertEquals(AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS, info.flags);
        assertEquals(100, info.notificationTimeout);
        assertTrue(Arrays.asList(info.packageNames).contains("com.android.phone"));
        // At first connect, soon after start, no activity opens. After the clock moves 101
        // seconds, a second connect opens MainActivity, so the limit lies between the two times;
        // the test name gives 100 seconds.
        assertNull(shadowOf(service).getNextStartedActivity());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(101));
        service.onServiceConnected();
        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
