/*
 * Tests for the balance requests Phone makes on its own: after the screen goes off, and on coming
 * into service soon after boot, plus the uptime it records when the user comes back. Each test
 * writes autoUpdateEnabled and lastCreditUpdatedTime to the stored settings, sends a screen or
 * service-state change, and reads Phone's statics autoUpdateRequestTimeFromScreenOff,
 * pendingScreenLockRequest and userPresentTime. Handset.nextDial polls for about three seconds, so
 * null means no dial in that time. Every test ends with Handset.reset.
 */
package com.cydanex.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {

    @Before
    public void setUp() {
        Handset.insertSim("52001", "8966010000000000001", "520010000000001");
        Handset.accessibilityService(true);
    }

    @After
    public void tearDown() throws Exception {
        Handset.reset();
    }

    /**
     * Both values go in one apply, so Phone sees the flag and the balance age together.
     */
    private static void autoUpdate(boolean enabled, long lastCreditUpdatedTime) {
        Handset.stored().edit()
                .putBoolean("autoUpdateEnabled", enabled)
                .putLong("lastCreditUpdatedTime", lastCreditUpdatedTime).apply();
    }

    /** The screen goes off (or is on again by the time the delay has passed), locked or not. */
    private static Intent screenOff(boolean locked, boolean screenOnAgain) throws InterruptedException {
        // The keyguard and screen-on states are set before the broadcast, so they are already in
        // place whenever the app checks them after its delay.
        shadowOf(Handset.phone().getSystemService(KeyguardManager.class)).setKeyguardLocked(locked);
        shadowOf(Handset.phone().getSystemService(PowerManager.class)).setIsScreenOn(screenOnAgain);
        Handset.phone().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        return Handset.nextDial();
    }

    @Test
    public void staleBalanceIsRequestedAfterTheScreenLockDelay() throws Exception {
        Handset.inService();
        // A last update three hours ago, so the balance counts as stale.
        autoUpdate(true, System.currentTimeMillis() - 3 * 3600 * 1000);
        long screenOffAt = SystemClock.uptimeMillis();

        assertEquals("tel:*121%23", screenOff(true, false).getDataString());
        // The delay is measured from the uptime just before the broadcast. With the screen locked
        // it must be at least 30 and under 120 seconds: screenOffAt 1000 and a request time of
        // 31000 give a delay of 30000, which passes.
        long delay = Phone.autoUpdateRequestTimeFromScreenOff - screenOffAt;
        assertTrue(String.valueOf(delay), delay >= 30000 && delay < 120000);
        // Polls up to 20 times 50 ms, one second in all, because the flag can be set after the
        // dial has already been seen.
        for (int i = 0; i < 20 && !Phone.pendingScreenLockRequest; i++) {
            Thread.sleep(50);
        }
        assertTrue(Phone.pendingScreenLockRequest);

        // The reply is read although the request isn't waiting for it.
        MyAccessibilityService.pendingUssdRequest = false;
        // The dialog's text is expected to become the credit balance, 12.25.
        Robolectric.setupService(MyAccessibilityService.class).onAccessibilityEvent(
                Handset.dialog("Balance 12.25 Baht", Handset.button("OK", null)));
        Handset.idle();
        assertEquals("12.25", Handset.phone().getCreditBalance());
        // Reading the reply clears the screen-lock request as well.
        assertFalse(Phone.pendingScreenLockRequest);
    }

    @Test
    public void unlockedScreenWaits120SecondsAndACallMakesAFreshBalanceStale() throws Exception {
        Handset.inService();
        // The balance was just updated, so the first screen-off dials nothing.
        autoUpdate(true, System.currentTimeMillis());
        assertNull(screenOff(false, false));

        // An off-hook call makes the same fresh balance count as stale, and with the screen
        // unlocked the request waits at least 120 seconds.
        Handset.telephony().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        long screenOffAt = SystemClock.uptimeMillis();
        assertEquals("tel:*121%23", screenOff(false, false).getDataString());
        assertTrue(Phone.autoUpdateRequestTimeFromScreenOff - screenOffAt >= 120000);
    }

    @Test
    public void noRequestWhenTheScreenIsBackOnOrAutoUpdateIsOff() throws Exception {
        Handset.inService();
        // A last update time of 0 makes the balance as old as it can be, so only the screen coming
        // back on or the flag being off can stop the request.
        autoUpdate(true, 0);
        assertNull(screenOff(true, true));

        autoUpdate(false, 0);
        assertNull(screenOff(true, false));
    }

    @Test
    public void comingIntoServiceSoonAfterBootRefreshesTheSimAndRequestsTheBalance() throws Exception {
        autoUpdate(true, 0);
        // The operator and subscriber id change without a SIM_STATE_CHANGED broadcast, so only
        // coming into service can make Phone read DTAC.
        Handset.telephony().setSimOperator("52005");
        Handset.telephony().setSubscriberId("520050000000002");

        Handset.inService();
        assertEquals(Phone.SimCarrier.DTAC, Handset.phone().carrier);
        // The dial for DTAC differs from the one for AIS in the other tests.
        assertEquals("tel:*101*9%23", Handset.nextDial().getDataString());

        MyAccessibilityService.pendingUssdRequest = false;
        autoUpdate(true, 0);
        // Forty-five seconds later, dropping out of service and coming back dials nothing, even
        // though the balance is again marked old.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(45));
        Handset.serviceState(ServiceState.STATE_OUT_OF_SERVICE);
        Handset.inService();
        assertNull(Handset.nextDial());
    }

    @Test
    public void screenOnAndUserPresentRecordTheUptime() {
        // The clock moves forward first, so the recorded uptime can't equal the 0 left by reset.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        Handset.phone().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Handset.idle();
        assertEquals(SystemClock.uptimeMillis(), Phone.userPresentTime);

        // Without Phone's receiver, UserPresentReceiver alone records it.
        Handset.phone().unregisterReceiver(Handset.phone().screenOnReceiver);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        Handset.phone().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Handset.idle();
        assertEquals(SystemClock.uptimeMillis(), Phone.userPresentTime);
        // Registers Phone's receiver again, so the app is left with both receivers as it was
        // found.
        Handset.phone().registerReceiver(Handset.phone().screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }
}
