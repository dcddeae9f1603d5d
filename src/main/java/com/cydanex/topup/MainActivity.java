/*
 * Drives the main screen: it shows carrier, SIM serial, phone number, credit balance and last
 * update time from the Phone application object, and enables the Update button and auto-update
 * checkbox only for a known carrier with the accessibility service enabled. onCreate and onResume
 * run the same carrier and service checks, so the screen is refreshed on return from the settings
 * screen opened by gotoAccessibility. Between onStart and onStop a local receiver listens for
 * "USSD_RESPONSE" broadcasts and writes parsed numbers and balances straight into the views. The
 * checkbox persists "autoUpdateEnabled" in the "topup_shared" preferences that BootReceiver reads
 * on boot.
 */
package com.cydanex.topup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.util.GregorianCalendar;

public class MainActivity extends Activity {

    static final String LOGTAG = "MainActivity";

    /**
     * Values matched against the "REQUEST_TYPE" extra of incoming broadcasts: 1 routes to the
     * phone number view, 2 to the balance and time views.
     */
    public static final int PHONE_NUMBER_REQUEST = 1;
    public static final int CREDIT_BALANCE_REQUEST = 2;

    Button buttonUpdate;
    CheckBox checkBoxAutoUpdate;
    Phone myPhone;
    TextView textViewCarrier;
    TextView textViewSimSerial;
    TextView textViewMajorError;
    TextView textViewAccessibilityDisabled;
    TextView textViewVersion;
    TextView textViewBuildNumber;
    ImageView imageViewCarrier;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    RelativeLayout relativeLayoutPhoneNumber;
    RelativeLayout relativeLayoutBalance;
    RelativeLayout relativeLayoutLastUpdated;
    Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(LOGTAG, "MainActivity OnCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // Get a reference to the Phone class
        myPhone = (Phone)getApplicationContext();

        // Get the shared preferences
        sharedPreferences = this.getSharedPreferences("topup_shared",
                Context.MODE_PRIVATE);
        // Kept for the activity's life and reused by onCheckBoxAutoUpdateClicked; apply updates
        // the in-memory preferences at once and writes to disk in the background.
        editor = sharedPreferences.edit();

        // Get references when Activity is created
        textViewCarrier = (TextView)findViewById(R.id.textViewCarrier);
        textViewSimSerial = (TextView)findViewById(R.id.textViewSimSerial);
        imageViewCarrier = (ImageView)findViewById(R.id.imageViewCarrier);
        textViewAccessibilityDisabled = (TextView)findViewById(R.id.textViewAccessServiceEnabled);
        textViewMajorError = (TextView)findViewById(R.id.textViewMajorError);
        buttonUpdate = (Button)findViewById(R.id.buttonUpdate);
        checkBoxAutoUpdate = (CheckBox)findViewById(R.id.checkBoxAutoUpdate);
        relativeLayoutPhoneNumber = (RelativeLayout)findViewById(R.id.relativeLayoutPhoneNumber);
        relativeLayoutBalance = (RelativeLayout)findViewById(R.id.relativeLayoutBalance);
        relativeLayoutLastUpdated = (RelativeLayout)findViewById(R.id.relativeLayoutLastUpdated);
        textViewVersion = (TextView)findViewById(R.id.textViewVersion);
        textViewBuildNumber = (TextView)findViewById(R.id.textViewBuildNumber);

        // display the version number
        textViewVersion.setText(Phone.versionName);
        textViewBuildNumber.setText(String.valueOf(Phone.versionCode));

        // myPhone comes from casting the application context, which works only when Phone is the
        // app's Application class; for an UNKNOWN carrier unsupportedError hides the controls and
        // nothing else is filled in.
        if (myPhone.carrier.equals(Phone.SimCarrier.UNKNOWN)) { // unknown carrier
            // display major error
            unsupportedError();
        } else { // support carrier
            textViewMajorError.setVisibility(View.GONE);
            textViewCarrier.setText(myPhone.getCarrier());
            textViewSimSerial.setText(myPhone.getSimSerial());
            imageViewCarrier.setImageResource(myPhone.getCarrierImg());

            // is the accessibility service enabled?
            if (myPhone.isAccessibilityServiceEnabled()) {
                // Filled from Phone's getters; getLastCreditUpdateTime must supply a non-null
                // value because setTextViewCreditBalance unboxes it.
                textViewAccessibilityDisabled.setVisibility(View.GONE);
                setTextViewPhoneNumber(myPhone.getPhoneNumber());
                setTextViewCreditBalance(myPhone.getCreditBalance(), myPhone.getLastCreditUpdateTime());
            } else {
                // Without the service the warning shows and both controls are disabled, so neither
                // a manual update nor an auto-update change is possible until onResume enables
                // them again.
                textViewAccessibilityDisabled.setVisibility(View.VISIBLE);
                // Disable the Update button
                buttonUpdate.setEnabled(false);
                checkBoxAutoUpdate.setEnabled(false);
            }
        }

    } // end onCreate()

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOGTAG, "OnResume()");

        // Repeats onCreate's checks on every resume, including the one right after onCreate, so
        // coming back from the accessibility settings picks up a newly enabled service.
        if (myPhone.carrier.equals(Phone.SimCarrier.UNKNOWN)) { // unknown carrier
            // display major error
            unsupportedError();
        } else { // supported carrier

            // hide the major error
            textViewMajorError.setVisibility(View.GONE);

            // check the box if auto update is enabled
            CheckBox checkBoxAutoUpdate=(CheckBox)findViewById(R.id.checkBoxAutoUpdate);
            // Only ever checks the box here; with the preference false the box keeps whatever
            // state it already had.
            if (myPhone.sharedPreferences.getBoolean("autoUpdateEnabled", false))
            {
                checkBoxAutoUpdate.setChecked(true);
            }

            // leave the views alone while a USSD request is in progress
            if (Phone.ussdAsyncTaskProgress > 0) {
                // In this branch the Update button and checkbox also keep their current enabled
                // state.
                Log.d(LOGTAG, "OnResume(), ussdAsyncTaskProgress = " + Phone.ussdAsyncTaskProgress);
            } else if (myPhone.isAccessibilityServiceEnabled()) {
                // Looks up the same view already held in the field of this name; the local
                // variable shadows the field.
                TextView textViewAccessibilityDisabled = (TextView)findViewById(R.id.textViewAccessServiceEnabled);
                textViewAccessibilityDisabled.setVisibility(View.GONE);
                setTextViewPhoneNumber(myPhone.getPhoneNumber());
                setTextViewCreditBalance(myPhone.getCreditBalance(), myPhone.getLastCreditUpdateTime());
                buttonUpdate.setEnabled(true);
                checkBoxAutoUpdate.setEnabled(true);
            } else {
                TextView textViewAccessibilityDisabled = (TextView)findViewById(R.id.textViewAccessServiceEnabled);
                textViewAccessibilityDisabled.setVisibility(View.VISIBLE);
                buttonUpdate.setEnabled(false);
                checkBoxAutoUpdate.setEnabled(false);
                // Unchecking here changes only the view, not the stored "autoUpdateEnabled" value;
                // BootReceiver still sets no alarm because it checks the service as well.
                checkBoxAutoUpdate.setChecked(false);
            }
        }

    } // end onResume()

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.i(LOGTAG, "MainActivity, onPostResume()");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.i(LOGTAG, "MainActivity, onPostCreate()");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(LOGTAG, "MainActivity, onSaveInstanceState()");

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(LOGTAG, "MainActivity, onStart()");

        // Register the broadcast receiver to receive status updates
        IntentFilter statusIntentFilter = new IntentFilter("USSD_RESPONSE");
        // Paired with the unregister in onStop, so broadcasts reach this activity only while it is
        // started; anything sent while stopped is not received, and onResume redraws from Phone
        // instead.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, statusIntentFilter);

    } // end onStart()

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(LOGTAG, "MainActivity, onRestart()");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(LOGTAG, "MainActivity, onNewIntent()");
    }

    // all received broadcast message received here
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Writes the parsed values only into the views; nothing here saves them to Phone or to
        // preferences.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOGTAG, "onReceive(), " + intent);

            // extract the request type from the message
            int requestType = intent.getIntExtra("REQUEST_TYPE", -1);
            // A missing extra yields -1, which matches neither request constant, so such a
            // broadcast changes nothing.
            Log.i(LOGTAG, "onReceive(), REQUEST_TYPE: " + requestType);

            if (requestType == MainActivity.PHONE_NUMBER_REQUEST) {
                String eventMessage = intent.getStringExtra("EVENT_MESSAGE");
                Log.i(LOGTAG, "onReceive(), " + eventMessage);

                // extract the desired portion of the message into the specified number format
                String phoneNumberLocalFormat = Phone.extractPhoneNumber(eventMessage);
                // The result of Phone.extractPhoneNumber is shown exactly as returned, with no
                // further checks.
                Log.i(LOGTAG, "onReceive(), phoneNumberLocalFormat set to: " +
                        phoneNumberLocalFormat);

                // Set the phone number text view
                TextView textViewPhoneNumber = (TextView)findViewById(R.id.textViewPhoneNumber);
                textViewPhoneNumber.setText(phoneNumberLocalFormat);

            } else if (requestType == MainActivity.CREDIT_BALANCE_REQUEST) {
                String eventMessage = intent.getStringExtra("EVENT_MESSAGE");
                Log.i(LOGTAG, eventMessage);

                // The balance text from Phone.extractCurrency is displayed as-is.
                String creditBalance = Phone.extractCurrency(eventMessage);
                Log.i(LOGTAG, "onReceive(), Current Credit Balance is " + creditBalance);

                // Take note of this current time
                long lastCreditUpdateTime = System.currentTimeMillis();
                // The update time is the moment this broadcast arrives, not a time read from the
                // message, and it is not saved, so a later onResume shows Phone's own stored time
                // instead.
                Log.i(LOGTAG, "onReceive(), Credit balance update time (millis) is: " + lastCreditUpdateTime);
                String dateString;

                // add the credit balance to our textViewBalance
                TextView textViewBalance = (TextView)findViewById(R.id.textViewBalance);
                textViewBalance.setText(creditBalance);

                // display the last credit update time
                TextView textViewLastUpdated = (TextView)findViewById(R.id.textViewLastUpdated);
                GregorianCalendar c = new GregorianCalendar();
                c.setTimeInMillis(lastCreditUpdateTime);
                // Formats with the default locale and time zone: the value 0 reads as 1 January
                // 1970 on a device set to UTC but as 31 December 1969 on one set west of UTC.
                DateFormat df = DateFormat.getDateTimeInstance();
                dateString = df.format(c.getTime());
                textViewLastUpdated.setText(dateString);
            }
        }
    };

    /**
     * Used for the UNKNOWN carrier case; it changes only visibility and sends no requests.
     */
    protected void unsupportedError() {
        textViewMajorError.setVisibility(View.VISIBLE);
        textViewAccessibilityDisabled.setVisibility(View.GONE);
        textViewCarrier.setVisibility(View.GONE);
        buttonUpdate.setVisibility(View.GONE);
        checkBoxAutoUpdate.setVisibility(View.GONE);
        relativeLayoutPhoneNumber.setVisibility(View.GONE);
        relativeLayoutBalance.setVisibility(View.GONE);
        relativeLayoutLastUpdated.setVisibility(View.GONE);
    }

    public void gotoAccessibility(View view) {

        // inform the Phone object that the go to Accessibility services button was clicked
        Phone.gotoAccessibilityServicesClicked = true;

        // The static flag on Phone is set before the settings screen opens; when the user returns,
        // onResume rechecks the service.
        Intent gotoAccessibilityIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        startActivity(gotoAccessibilityIntent); // go to Accessibility Settings
    }

    public void onCheckBoxAutoUpdateClicked(View view) {
        // Reads the state after the click has already toggled it, so checked means auto-update was
        // just turned on.
        boolean checked = ((CheckBox)view).isChecked();
        switch(view.getId()) {
            // Only this id is handled; a click from any other view falls through the switch and
            // changes nothing.
            case R.id.checkBoxAutoUpdate:

                if (checked) {
                    // store the new setting
                    editor.putBoolean("autoUpdateEnabled", true);
                    // BootReceiver reads this same key after a reboot, so the stored choice
                    // decides whether the alarm is restored.
                    editor.apply();
                    Log.i(LOGTAG, "onCheckBoxAutoUpdateClicked(), Auto Update enabled!");

                    // track the status of auto-update
                    Phone.tracker().send(new HitBuilders.EventBuilder().
                                    setCategory(LOGTAG).
                                    setAction("Auto-Update").
                                    setLabel("Enabled").
                                    setValue(1).
                                    build()
                    );
                } else {
                    // store the new setting
                    editor.putBoolean("autoUpdateEnabled", false);
                    editor.apply();
                    Log.i(LOGTAG, "onCheckBoxAutoUpdateClicked(), Auto Update disabled!");

                    // track the status of auto-update
                    Phone.tracker().send(new HitBuilders.EventBuilder().
                                    setCategory(LOGTAG).
                                    setAction("Auto-Update").
                                    setLabel("Disabled").
                                    setValue(1).
                                    build()
                    );
                }

                break;
        }
    } // onCheckBoxAutoUpdateClicked()

    // Set the contents of the Phone Number text view
    public void setTextViewPhoneNumber(String phoneNumber) {
        TextView textViewPhoneNumber = (TextView)findViewById(R.id.textViewPhoneNumber);
        textViewPhoneNumber.setText(phoneNumber);
    } // end setTextViewPhoneNumber()

    /**
     * Shows the balance and a date-time built from lastUpdated in milliseconds; lastUpdated is
     * unboxed by setTimeInMillis, so it must not be null.
     */
    public void setTextViewCreditBalance(String creditBalance, Long lastUpdated) {
        // add the credit balance to our textViewBalance
        TextView textViewBalance = (TextView)findViewById(R.id.textViewBalance);
        textViewBalance.setText(creditBalance);

        // display the last credit update time
        TextView textViewLastUpdated = (TextView)findViewById(R.id.textViewLastUpdated);
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(lastUpdated);
        DateFormat df = DateFormat.getDateTimeInstance();
        String dateString = df.format(c.getTime());
        textViewLastUpdated.setText(dateString);
    } // end setTextViewCreditBalance()

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(LOGTAG, "MainActivity, onPause()");
    }

    /**
     * Passes both animation ids straight to the superclass and adds no behavior.
     */
    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(LOGTAG, "MainActivity, onStop()");

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Removes the same receiver instance that onStart registered.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(LOGTAG, "MainActivity, onDestroy()");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(LOGTAG, "MainActivity, onConfigurationChanged()");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i(LOGTAG, "MainActivity, onRestoreInstanceState()");
    }

    /**
     * Requests the phone number and the credit balance
     * @throws InterruptedException
     */
    public void UpdateButton(View view) throws InterruptedException {
        // The returned value is not used, and this method never writes to the views itself.
        myPhone.getPhoneNumber();

        myPhone.requestBalance();

        // Sends one "Manual-Update" analytics event per click, after both Phone calls have
        // returned.
        Phone.tracker().send(new HitBuilders.EventBuilder().
                setCategory("MainActivity").
                setAction("Manual-Update").
                setLabel("Manual-Update").
                setValue(1).
                build()
        );

    }

} // end class
