/*
 * Checks how Phone reads a ready SIM: the carrier chosen from the HNI, the values copied into the
 * stored settings, and what is kept or dropped when the same SIM or another SIM is announced. Each
 * Handset.insertSim sends SIM_STATE_CHANGED and idles, so the results can be checked right after.
 * Each test ends with Handset.reset.
 */
package com.cydanex.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimTest {

    @After
    public void tearDown() throws Exception {
        Handset.reset();
    }

    @Test
    public void readySimIsReadAndStored() {
        Handset.insertSim("52001", "8966010000000000001", "520010000000001");

        assertEquals(Phone.SimCarrier.AIS, Handset.phone().carrier);
        assertEquals("8966010000000000001", Handset.stored().getString("simSerial", null));
        assertEquals("520010000000001", Handset.stored().getString("subscriberId", null));
        assertEquals("52001", Handset.stored().getString("simOperator", null));
        assertEquals("Carrier 52001", Handset.stored().getString("simOperatorName", null));
        // The country code is given as "th" and stored as "TH".
        assertEquals("TH", Handset.stored().getString("simCountryIso", null));
        // The HNI splits into a three-digit MCC and the rest as MNC: 52001 gives "520" and "01".
        assertEquals("520", Handset.stored().getString("simMcc", null));
        assertEquals("01", Handset.stored().getString("simMnc", null));
    }

    @Test
    public void carrierComesFromTheHniLists() {
        // The first three cases are supported and line up with images by index; the fourth, 52099,
        // has no image.
        String[][] cases = {{"52004", "TRUE"}, {"52003", "AIS"}, {"52005", "DTAC"}, {"52099", "UNKNOWN"}};
        int[] images = {R.drawable.truemoveh, R.drawable.ais, R.drawable.dtac};
        for (int i = 0; i < cases.length; i++) {
            Handset.insertSim(cases[i][0], "serial" + i, "subscriber" + i);
            assertEquals(cases[i][0], cases[i][1], Handset.phone().getCarrier());
            // supportedCarrier is expected to be true for the three listed HNIs and false for
            // 52099.
            assertEquals(cases[i][0], i < images.length, Phone.supportedCarrier);
            if (i < images.length) {
                assertEquals(images[i], Handset.phone().getCarrierImg());
            }
        }
    }

    @Test
    public void anotherSimIsReadAfreshAndTheSameSimKeepsItsSettings() {
        Handset.insertSim("52001", "8966010000000000001", "520010000000001");
        Handset.stored().edit().putString("phoneNumber", "081 234 5678").putBoolean("autoUpdateEnabled", true).apply();
        assertEquals("081 234 5678", Handset.phone().getPhoneNumber());

        // Announcing the same serial again keeps the stored settings, including autoUpdateEnabled.
        Handset.insertSim("52001", "8966010000000000001", "520010000000001");
        assertTrue(Handset.stored().getBoolean("autoUpdateEnabled", false));

        Handset.insertSim("52005", "8966050000000000002", "520050000000002");
        assertEquals(Phone.SimCarrier.DTAC, Handset.phone().carrier);
        assertEquals("8966050000000000002", Handset.phone().getSimSerial());
        assertEquals("8966050000000000002", Handset.stored().getString("simSerial", null));
        assertEquals("520050000000002", Handset.stored().getString("subscriberId", null));
        assertEquals("05", Handset.stored().getString("simMnc", null));
        // A new serial clears the stored phone number from the previous SIM.
        assertEquals(false, Handset.stored().contains("phoneNumber"));
        Handset.inService();
        // Once in service with no number stored, getPhoneNumber returns "Pending...".
        assertEquals("Pending...", Handset.phone().getPhoneNumber());
    }
}
