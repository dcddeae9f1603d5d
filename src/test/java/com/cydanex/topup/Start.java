package com.cydanex.topup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on Robolectric's phone: an AIS SIM comes up and into service, the launcher
 * opens MainActivity, and what its screen shows is printed. Run with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Handset.insertSim("52001", "8966010000000000001", "520010000000001");
        Handset.inService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(main.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView || view instanceof ImageView) {
            String name = view.getResources().getResourceEntryName(view.getId());
            System.out.println(name + (view instanceof TextView ? ": " + ((TextView) view).getText()
                    + (view.isEnabled() ? "" : " (disabled)") : ""));
        }
    }
}
