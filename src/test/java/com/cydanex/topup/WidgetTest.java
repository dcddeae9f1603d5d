/*
 * Tests the home-screen widget through Robolectric's ShadowAppWidgetManager. Each test places
 * widgets of a given width. It then runs every UpdateWidgetService start that the provider
 * requested and reads the views that were drawn. setUp stores a number, a balance and an update
 * time one hour old, so every widget has values to show. The tests cover large versus small
 * layouts, the time versus date stamp, error and unsupported states, redraws after a USSD reply,
 * taps and resizing.
 */
package com.cydanex.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Fixed once, so the times stored in setUp and the times expected in asserts come from the
     * same instant.
     */
    private static final long NOW = System.currentTimeMillis();

    private AppWidgetManager manager;
    private ShadowAppWidgetManager homeScreen;

    @Before
    public void setUp() {
        manager = AppWidgetManager.getInstance(Handset.phone());
        homeScreen = shadowOf(manager);
        // Makes each update inflate fresh views, which lets one widget switch between its large
        // and small layouts.
        homeScreen.setAlwaysRecreateViewsDuringUpdate(true);
        Handset.accessibilityService(true);
        Handset.insertSim("52001", "8966010000000000001", "520010000000001");
        // The update time is one hour before NOW, so the large widget is expected to show a short
        // time of day.
        Handset.stored().edit()
                .putString("phoneNumber", "081 234 5678").putString("creditBalance", "45.50")
                .putLong("lastCreditUpdatedTime", NOW - 3600 * 1000).apply();
    }

    @After
    public void tearDown() throws Exception {
        Handset.reset();
    }

    /** Runs each UpdateWidgetService start that the provider asked for, and counts them. */
    private static int runUpdateService() {
        int starts = 0;
        // The first queued start must be UpdateWidgetService. If no service was started at all,
        // reading its component fails.
        Intent started = shadowOf(Handset.phone()).getNextStartedService();
        assertEquals(UpdateWidgetService.class.getName(), started.getComponent().getClassName());
        // Drains the queue, so starts left over from an earlier placement are also run and
        // counted.
        for (; started != null; started = shadowOf(Handset.phone()).getNextStartedService()) {
            // Creates the service with the started intent and runs onStartCommand with flags 0 and
            // start id 1.
            Robolectric.buildService(UpdateWidgetService.class, started).create().startCommand(0, 1);
            starts++;
        }
        return starts;
    }

    private static Bundle width(int widthDp) {
        Bundle options = new Bundle();
        // Only the minimum width is set. In these tests 200 dp gives the large layout and 80 dp
        // gives the small one.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        return options;
    }

    /** Places a widget of this width (dp) and lets it draw itself. */
    private int place(int widthDp) {
        // The widget is created and its width is set before the service runs, so the first drawing
        // already uses the intended size.
        int id = homeScreen.createWidget(TopupAppWidgetProvider.class, R.layout.topup_appwidget);
        manager.updateAppWidgetOptions(id, width(widthDp));
        runUpdateService();
        return id;
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) homeScreen.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private int visibility(int widgetId, int viewId) {
        return homeScreen.getViewFor(widgetId).findViewById(viewId).getVisibility();
    }

    @Test
    public void placedWidgetDrawsTheStoredValuesInItsSize() {
        int large = place(200);
        assertNotNull(homeScreen.getViewFor(large).findViewById(R.id.relativeLayoutPhoneInfo));
        assertEquals("081 234 5678", text(large, R.id.textViewWidgetPhoneNumber));
        assertEquals("Balance: ", text(large, R.id.textViewBalanceLabel));
        assertEquals("45.50", text(large, R.id.textViewWidgetBalance));
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(NOW - 3600 * 1000)),
                text(large, R.id.textViewLastUpdated));

        // Moves the stored time two days back, so the widget placed next shows a date instead of a
        // time.
        Handset.stored().edit()
                .putLong("lastCreditUpdatedTime", NOW - 2 * 86400 * 1000).apply();
        int small = place(80);
        assertNotNull(homeScreen.getViewFor(small).findViewById(R.id.relativeLayoutPhoneInfoSmall));
        // The small layout keeps the phone number view but hides it.
        assertEquals(View.GONE, visibility(small, R.id.textViewWidgetPhoneNumber));
        assertEquals("45.50", text(small, R.id.textViewWidgetBalance));
        assertEquals(DateFormat.getDateInstance().format(new Date(NOW - 2 * 86400 * 1000)),
                text(small, R.id.textViewLastUpdated));
    }

    @Test
    public void serviceOffShowsTheErrorAndUnsupportedCarrierSaysSo() {
        // With the accessibility service off, each size shows its error layout in place of the
        // phone info.
        Handset.accessibilityService(false);
        int large = place(200);
        int small = place(80);
        assertEquals(View.VISIBLE, visibility(large, R.id.relativelayoutError));
        assertEquals(View.GONE, visibility(large, R.id.relativeLayoutPhoneInfo));
        assertEquals(View.VISIBLE, visibility(small, R.id.relativeLayoutErrorSmall));
        assertEquals(View.GONE, visibility(small, R.id.relativeLayoutPhoneInfoSmall));

        Handset.accessibilityService(true);
        // A SIM whose carrier has no codes. With the service back on, the large widget says
        // Unsupported and the small one shows Error.
        Handset.insertSim("52099", "8966990000000000003", "520990000000003");
        large = place(200);
        small = place(80);
        assertEquals("Unsupported", text(large, R.id.textViewWidgetPhoneNumber));
        assertEquals("Error", text(small, R.id.textViewWidgetBalance));
    }

    @Test
    public void newBalanceFromAReplyUpdatesThePlacedWidgets() {
        int id = place(200);
        // The same local broadcast a USSD reply produces, marked as a balance reply. It must
        // restart the update service once for the one placed widget.
        Intent reply = new Intent("USSD_RESPONSE").putExtra("EVENT_MESSAGE", "Balance 99.25 Baht")
                .putExtra("REQUEST_TYPE", Phone.CREDIT_BALANCE_REQUEST);
        LocalBroadcastManager.getInstance(Handset.phone()).sendBroadcast(reply);
        Handset.idle();
        assertEquals(1, runUpdateService());
        assertEquals("99.25", text(id, R.id.textViewWidgetBalance));
    }

    @Test
    public void tapOpensTheMainScreenAndResizingRedrawsAllWidgets() {
        int first = place(200);
        int second = place(200);
        // Tapping the widget's root view must start MainActivity.
        homeScreen.getViewFor(first).performClick();
        Handset.idle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(Handset.phone()).getNextStartedActivity().getComponent().getClassName());

        Bundle options = width(80);
        manager.updateAppWidgetOptions(second, options);
        // The options-changed broadcast is sent by hand to the provider, carrying the second
        // widget's new 80 dp width.
        Handset.phone().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(new ComponentName(Handset.phone(), TopupAppWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, second)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        Handset.idle();
        runUpdateService();
        assertNotNull(homeScreen.getViewFor(second).findViewById(R.id.relativeLayoutPhoneInfoSmall));
        // The first widget keeps its large layout. Each redrawn widget uses its own width, not the
        // resized one.
        assertNotNull(homeScreen.getViewFor(first).findViewById(R.id.relativeLayoutPhoneInfo));
    }
}
