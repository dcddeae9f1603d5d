/*
 * Robolectric tests for the auto-update alarm. Booting the phone should schedule the alarm only
 * when the stored autoUpdateEnabled flag and the app's accessibility service are both on. Firing
 * the alarm should start SchedulingService, which dials only for the SIM that was stored. Each
 * test starts with a ready, in-service SIM from Handset and ends with Handset.reset, so no static
 * state carries into the next test. Robolectric only records a started service, so fire builds
 * SchedulingService and runs onHandleIntent itself.
 */
package com.cydanex.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    @Before
    public void setUp() {
        // This serial is the one stored as the current SIM; the third test swaps it to check that
        // another SIM gets no dial.
        Handset.insertSim("52001", "8966010000000000001", "520010000000001");
        Handset.inService();
    }

    @After
    public void tearDown() throws Exception {
        Handset.reset();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(Handset.phone().getSystemService(AlarmManager.class));
    }

    /**
     * Sends BOOT_COMPLETED after writing the flag and the accessibility list, idles so the
     * receiver runs, and returns the next scheduled alarm, or null when none was set.
     */
    private static ShadowAlarmManager.ScheduledAlarm boot(boolean autoUpdate, boolean accessibilityService) {
        Handset.stored().edit()
                .putBoolean("autoUpdateEnabled", autoUpdate).apply();
        Handset.accessibilityService(accessibilityService);
        Handset.phone().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Handset.idle();
        return alarms().peekNextScheduledAlarm();
    }

    /** The alarm fires: AlarmReceiver starts SchedulingService, which is then run. */
    private static void fire() {
        // The idle lets AlarmReceiver.onReceive run, and getNextStartedService then finds the
        // intent it passed to startWakefulService.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        Handset.idle();
        Intent started = shadowOf(Handset.phone()).getNextStartedService();
        assertEquals(SchedulingService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SchedulingService.class, started).create().get().onHandleIntent(started);
    }

    @Test
    public void bootSetsTheAlarmOnlyWithAutoUpdateAndTheServiceOn() {
        // The same test boots three times; the first two boots must leave no alarm, so the third
        // boot is the only one that schedules.
        assertNull(boot(false, true));
        assertNull(boot(true, false));

        ShadowAlarmManager.ScheduledAlarm alarm = boot(true, true);
        assertEquals(AlarmManager.INTERVAL_HOUR * 2, alarm.interval);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void firingAlarmAsksForNumberAndBalanceOfTheSameSim() throws Exception {
        boot(true, true);
        fire();
        assertEquals("tel:*545%23", Handset.nextDial().getDataString());
        // The second dial is expected only after pendingUssdRequest is cleared, so the second
        // request waits until the first no longer counts as pending.
        MyAccessibilityService.pendingUssdRequest = false;
        assertEquals("tel:*121%23", Handset.nextDial().getDataString());
    }

    @Test
    public void firingAlarmDialsNothingForAnotherSimOrWithTheServiceOff() throws Exception {
        boot(true, true);
        // A serial that differs from the one stored in setUp, so the SIM counts as another card.
        Handset.telephony().setSimSerialNumber("8966010000000000099");
        fire();
        assertNull(Handset.nextDial());

        Handset.telephony().setSimSerialNumber("8966010000000000001");
        // Back on the stored SIM, turning the accessibility service off alone is enough to stop
        // any dial.
        Handset.accessibilityService(false);
        fire();
        assertNull(Handset.nextDial());
    }
}
