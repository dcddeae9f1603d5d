/*
 * Tests the balance and phone-number flow under Robolectric. The Handset helper sets up a SIM, the
 * service state and the accessibility-service setting, and the tests feed dialog events to
 * MyAccessibilityService. They then check the dialled USSD URIs, the text on the main screen, the
 * stored preferences and the widget-update broadcast. Further tests cover a request made while out
 * of service, a request made before any service state, the per-carrier codes, and parsing of
 * amounts and phone numbers.
 */
package com.cydanex.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.ServiceState;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UssdTest {

    @After
    public void tearDown() throws Exception {
        Handset.reset();
    }

    /**
     * Reads the text currently shown by the TextView with this id in the activity.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void updatingDialsReadsShowsAndStoresNumberAndBalance() throws Exception {
        Handset.insertSim("52001", "8966010000000000001", "520010000000001");
        Handset.inService();
        Handset.accessibilityService(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyAccessibilityService service = Robolectric.setupService(MyAccessibilityService.class);
        // No reply has arrived yet, so both fields still show their placeholder text.
        assertEquals("Pending...", text(main, R.id.textViewPhoneNumber));
        assertEquals("Updating...", text(main, R.id.textViewBalance));

        // The number request is dialled first. The trailing # is URL-encoded as %23. *545 matches
        // the AIS row of eachCarrierHasItsOwnCodes, which is the carrier this SIM gives.
        assertEquals("tel:*545%23", Handset.nextDial().getDataString());
        AccessibilityNodeInfo ok = Handset.button("OK", null);
        service.onAccessibilityEvent(Handset.dialog("Your number is 0812345678", ok));
        // Lets the work posted by the reply run before the screen and the stored values are
        // checked.
        Handset.idle();
        assertTrue(Handset.clicked(ok));
        // The reply's 0812345678 is shown grouped as 081 234 5678, and the same grouped form is
        // stored.
        assertEquals("081 234 5678", text(main, R.id.textViewPhoneNumber));
        assertEquals("081 234 5678", Handset.stored().getString("phoneNumber", null));

        // Once the number is known, the balance request follows it.
        assertEquals("tel:*121%23", Handset.nextDial().getDataString());
        // Taken before the reply, so a timestamp stored while handling the reply must be at least
        // this value.
        long before = System.currentTimeMillis();
        // Only the first amount, 45.50, is taken from the reply. The date 31/12 after it is
        // ignored.
        service.onAccessibilityEvent(Handset.dialog("Your balance is 45.50 Baht, valid until 31/12",
                Handset.button("OK", null)));
        Handset.idle();
        assertEquals("45.50", text(main, R.id.textViewBalance));
        assertEquals("45.50", Handset.stored().getString("creditBalance", null));
        assertTrue(Handset.stored().getLong("lastCreditUpdatedTime", 0) >= before);
        // The last broadcast sent must be the widget update, addressed to TopupAppWidgetProvider.
        Intent widgetUpdate = shadowOf(Handset.phone()).getBroadcastIntents().get(
                shadowOf(Handset.phone()).getBroadcastIntents().size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, widgetUpdate.getAction());
        assertEquals(TopupAppWidgetProvider.class.getName(), widgetUpdate.getComponent().getClassName());

        // Once a number is stored, the update button dials only the balance code.
        main.buttonUpdate.performClick();
        assertEquals("tel:*121%23", Handset.nextDial().getDataString());
    }

    @Test
    public void mainScreenShowsWhatIsStored() throws Exception {
        Handset.insertSim("52001", "8966010000000000001", "520010000000001");
        Handset.inService();
        Handset.accessibilityService(true);
        // Stored values dated one minute ago.
        long updated = System.currentTimeMillis() - 60000;
        Handset.stored().edit().putString("phoneNumber", "081 234 5678").putString("creditBalance", "45.50")
                .putLong("lastCreditUpdatedTime", updated).apply();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("081 234 5678", text(main, R.id.textViewPhoneNumber));
        assertEquals("45.50", text(main, R.id.textViewBalance));
        // The last-updated field uses the default date-and-time format of the stored time.
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(updated)),
                text(main, R.id.textViewLastUpdated));
        Handset.idle();
        // With a number and balance already stored, opening the screen starts no activity, so
        // nothing is dialled.
        assertNull(shadowOf(Handset.phone()).getNextStartedActivity());
    }

    @Test
    public void requestIsDroppedUndialledAfterTenSecondsOutOfService() throws Exception {
        Handset.insertSim("52001", "8966010000000000001", "520010000000001");
        Handset.serviceState(ServiceState.STATE_OUT_OF_SERVICE);
        Handset.phone().requestBalance();
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so the latch falls only after the
        // work queued ahead of it has ended. The 30 s wait leaves room for the ten-second limit
        // named in the test.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertNull(Handset.nextDial());
        // A dropped request must also clear the pending flag.
        assertFalse(MyAccessibilityService.pendingUssdRequest);
    }

    @Test
    public void requestMadeBeforeTheFirstServiceStateWaitsForService() throws Exception {
        Handset.insertSim("52001", "8966010000000000001", "520010000000001");
        Handset.phone().requestBalance();
        // The request waits 1.5 s with no service state at all. It is then dialled as soon as
        // service arrives.
        Thread.sleep(1500);
        Handset.inService();
        assertEquals("tel:*121%23", Handset.nextDial().getDataString());
    }

    @Test
    public void eachCarrierHasItsOwnCodes() {
        Phone phone = Handset.phone();
        // Each row gives the carrier, then its number code, then its balance code. Codes such as
        // *102*9 keep their inner stars, and only the closing # is encoded.
        String[][] codes = {{"TRUE", "*833", "*123"}, {"AIS", "*545", "*121"}, {"DTAC", "*102*9", "*101*9"}};
        for (String[] c : codes) {
            phone.carrier = Phone.SimCarrier.valueOf(c[0]);
            assertEquals("tel:" + c[1] + "%23", phone.getPhoneNumberUri().toString());
            assertEquals("tel:" + c[2] + "%23", phone.getBalanceUri().toString());
        }
        // A carrier with no codes gives no balance URI.
        phone.carrier = Phone.SimCarrier.UNKNOWN;
        assertNull(phone.getBalanceUri());
    }

    @Test
    public void extractCurrencyTakesTheFirstAmount() {
        // The first amount wins, 45.50 rather than 10.00. A reply with no amount gives 0.00.
        assertEquals("45.50", Phone.extractCurrency("Balance 45.50 Baht, bonus 10.00 Baht"));
        assertEquals("0.00", Phone.extractCurrency("Sorry, the service is not available"));
    }

    @Test
    public void extractPhoneNumberFormatsForTheSimsCountry() {
        Handset.insertSim("52001", "8966010000000000001", "520010000000001");
        // The trailing full stop is ignored. The static E.164 form is set as a side effect of the
        // call.
        assertEquals("081 234 5678", Phone.extractPhoneNumber("Your number is 0812345678."));
        assertEquals("+66812345678", Phone.phoneNumberE164);
        // Five digits are not taken as a number, so the call gives null.
        assertNull(Phone.extractPhoneNumber("Your number is 12345"));
        assertNull(Phone.extractPhoneNumber("No number here"));
    }
}
