/*
 * Launches MainActivity through Robolectric's setup on a prepared SIM and checks which views are
 * shown, hidden or enabled. The cases are a supported carrier, an unsupported one, and the
 * accessibility service turned off, plus the auto-update checkbox writing its setting. launch sets
 * the SIM, the service state and the accessibility list before the activity is built, because the
 * screen is checked right after setup.
 */
package com.cydanex.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void tearDown() throws Exception {
        Handset.reset();
    }

    private MainActivity launch(String hni, boolean accessibilityService) {
        // Every launch uses the same serial and subscriber id; only the HNI, and with it the
        // carrier, changes.
        Handset.insertSim(hni, "8966010000000000001", "520010000000001");
        Handset.inService();
        Handset.accessibilityService(accessibilityService);
        // setup takes the activity through create, start and resume, so the views are filled in
        // when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void supportedSimShowsCarrierSerialImageAndVersion() {
        MainActivity main = launch("52001", true);

        assertEquals("AIS", main.textViewCarrier.getText().toString());
        assertEquals("8966010000000000001", main.textViewSimSerial.getText().toString());
        // The image is identified by the resource it was created from, R.drawable.ais for 52001.
        assertEquals(R.drawable.ais, shadowOf(main.imageViewCarrier.getDrawable()).getCreatedFromResId());
        assertEquals("1.0", main.textViewVersion.getText().toString());
        assertEquals("1", main.textViewBuildNumber.getText().toString());
        assertEquals(View.GONE, main.textViewMajorError.getVisibility());
        assertEquals(View.GONE, main.textViewAccessibilityDisabled.getVisibility());
        assertTrue(main.buttonUpdate.isEnabled());
    }

    @Test
    public void accessibilityServiceOffDisablesUpdatesAndLeadsToSettings() {
        MainActivity main = launch("52001", false);

        assertEquals(View.VISIBLE, main.textViewAccessibilityDisabled.getVisibility());
        // With the service off, both ways of asking for a balance are disabled.
        assertFalse(main.buttonUpdate.isEnabled());
        assertFalse(main.checkBoxAutoUpdate.isEnabled());

        // The warning text is clickable and opens the system's accessibility settings.
        main.textViewAccessibilityDisabled.performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void unsupportedCarrierShowsOnlyTheMajorError() {
        // 52099 is in none of the HNI lists, so SimTest expects UNKNOWN for it as well.
        MainActivity main = launch("52099", true);

        assertEquals(View.VISIBLE, main.textViewMajorError.getVisibility());
        for (View hidden : new View[] {main.textViewCarrier, main.buttonUpdate, main.checkBoxAutoUpdate,
                main.relativeLayoutPhoneNumber, main.relativeLayoutBalance, main.relativeLayoutLastUpdated,
                main.textViewAccessibilityDisabled}) {
            assertEquals(View.GONE, hidden.getVisibility());
        }
    }

    @Test
    public void autoUpdateCheckboxStoresTheSetting() {
        MainActivity main = launch("52001", true);

        // Each click toggles the stored flag. Each read uses the opposite default, so a missing
        // key fails the assertion.
        main.checkBoxAutoUpdate.performClick();
        assertTrue(Handset.stored().getBoolean("autoUpdateEnabled", false));
        main.checkBoxAutoUpdate.performClick();
        assertFalse(Handset.stored().getBoolean("autoUpdateEnabled", true));
    }
}
