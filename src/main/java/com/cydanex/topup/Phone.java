/*
 * Keeps process-wide phone state for the app: it reads the SIM through TelephonyManager, maps its
 * HNI to a SimCarrier, and gets the phone number and credit balance by dialling carrier USSD
 * codes. A request goes from requestPhoneNumber or requestBalance through sendUssdRequest to a
 * RequestUssdAsyncTask. That task waits for network service and for any earlier request, dials,
 * then waits while MyAccessibilityService.pendingUssdRequest is true. The reply comes back as a
 * local "USSD_RESPONSE" broadcast, which broadcastReceiver parses, stores in static fields and the
 * "topup_shared" preferences, and then clears that flag. Within this class, requests are started
 * by the getters when nothing is cached, by the phone listener soon after boot and by the
 * screen-off receiver after a delay.
 */
package com.cydanex.topup;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static fields hold the state shared by the listener, the receivers and the AsyncTask, which code
 * outside this class can also read without an instance; instance fields hold only the preferences
 * handle, TelephonyManager and the chosen carrier.
 */
public class Phone extends Application {

    static final String LOGTAG = "Phone";

    /**
     * Type of the request last dialled, PHONE_NUMBER_REQUEST or CREDIT_BALANCE_REQUEST;
     * doInBackground sets it just before the dial intent starts, and this class never resets it.
     */
    public static int pendingUssdRequestType;
    /**
     * These request-type codes travel in UssdRequestObj.type and are matched against the
     * "REQUEST_TYPE" extra of USSD_RESPONSE broadcasts; -1 there means the extra was absent, which
     * matches neither.
     */
    public static final int PHONE_NUMBER_REQUEST = 1;
    public static final int CREDIT_BALANCE_REQUEST = 2;

    private TelephonyManager teleMgmt;
    static String simOperator;
    static String simOperatorName;
    static String subscriberId;
    static String simSerial;
    static String simMcc;
    static String simMnc;
    static String simCountry;
    static String simCountryIso;
    static String versionName;
    static String phoneNumber;
    static int versionCode;
    /**
     * Guards the local USSD_RESPONSE registration in onCreate; being static, it keeps its value
     * across instances in the same process.
     */
    static boolean isReceiverRegistered;

    static String creditBalance;
    static String phoneNumberLocalFormat;
    static String phoneNumberE164;      // E164 is international format with + and digits only
    static String callState;
    /**
     * Text names of the last states reported by the PhoneStateListener; phoneServiceState stays
     * null until the first service-state callback, and the AsyncTask compares it with
     * "STATE_IN_SERVICE" before dialling.
     */
    static String phoneServiceState;
    /**
     * Set when a balance request starts while the device is locked or the screen is off; while
     * true, the screen-off receiver and the boot path start no new request, and doInBackground
     * does not wait for the reply after dialling.
     */
    static boolean pendingScreenLockRequest;
    static long autoUpdateRequestTimeFromScreenOff;
    /**
     * Set to true by an off-hook call and by the two-hour staleness check in screenOffReceiver;
     * cleared in onPostExecute when a USSD task finishes without cancellation, whatever its
     * request type.
     */
    static boolean balanceUpdateNeeded;
    static long lastUssdRequestTime;
    static boolean gotoAccessibilityServicesClicked;
    static boolean accessibilityServiceEnabled;
    static boolean supportedCarrier;
    static long userPresentTime;
    /**
     * Wall-clock millis of the last parsed balance; 0 means not loaded yet, so
     * getLastCreditUpdateTime falls back to the stored "lastCreditUpdatedTime".
     */
    static long lastCreditUpdateTime;
    static int carrierImg;
    /**
     * -1 while no task is waiting for a reply; otherwise the seconds waited so far, from 1 to 9,
     * published from doInBackground.
     */
    static Integer ussdAsyncTaskProgress;

    SharedPreferences sharedPreferences;
    SimCarrier carrier;

    /**
     * Each entry is an MCC plus MNC string as returned by getSimOperator; updateSimInfo tests the
     * lists in the order TRUE, AIS, DTAC, and the first list that contains the operator picks the
     * carrier.
     */
    final List<String> TRUE_HNI = Arrays.asList("52000", "52004");
    final List<String> AIS_HNI = Arrays.asList("52001", "52003");
    final List<String> DTAC_HNI = Arrays.asList("52018","52018","52005");

    /**
     * USSD codes without their closing "#"; getUriUssdCode appends it in encoded form, and
     * getPhoneNumberUri and getBalanceUri choose among them by carrier.
     */
    final String USSD_BALANCE_TRUE = "*123";
    final String USSD_BALANCE_DTAC = "*101*9";
    final String USSD_BALANCE_AIS = "*121";
    final String USSD_MYNUMBER_TRUE = "*833";
    final String USSD_MYNUMBER_DTAC = "*102*9";
    final String USSD_MYNUMBER_AIS = "*545";
    final String USSD_NETBAL_TRUE = "*900";
    final String USSD_PROMO_TRUE = "*935";

    /**
     * Assigned once in onCreate; the static accessors below return null before then.
     */
    private static GoogleAnalytics analytics;
    private static Tracker tracker;

    public Phone() {
        Log.i(LOGTAG, "Phone(), Phone Constructor");
        // -1 marks that no USSD task is reporting progress; the constructor runs before onCreate.
        ussdAsyncTaskProgress = -1;
    }

    public static GoogleAnalytics analytics() {
        return analytics;
    }

    public static Tracker tracker() {
        return tracker;
    }

    @Override
    @SuppressWarnings( "deprecation" )
    public void onCreate() {
        Log.i(LOGTAG, "onCreate()");
        super.onCreate();


        // Reset on each process start; isAccessibilityServiceEnabled sends its enabled event only
        // if this is later set true, and then clears it.
        gotoAccessibilityServicesClicked = false;

        // Exception reporting, advertising-ID collection and automatic activity tracking are
        // turned on for this tracker; tracker() is used by the carrier, accessibility and response
        // events below.
        analytics = GoogleAnalytics.getInstance(this);
        tracker = analytics.newTracker("UA-XXXXXXXX-X");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        try {
            // On NameNotFoundException both version fields keep their defaults, null and 0, and
            // startup continues.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The same preference file that updateSimInfo re-opens, newSim clears and
        // broadcastReceiver writes.
        sharedPreferences = getSharedPreferences("topup_shared", MODE_PRIVATE);
        teleMgmt = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Register phone state listener and implement listener methods.
        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            // Beyond logging, only the off-hook transition has an effect: a call being dialled or
            // answered marks the balance as possibly changed, so the next screen-off may refresh
            // it.
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        callState = "CALL_STATE_IDLE";
                        Log.i(LOGTAG, "PhoneStateListener(), Call State = " + callState +
                                ", Incoming Number = " + incomingNumber);
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        callState = "CALL_STATE_OFFHOOK";
                        Log.i(LOGTAG, "PhoneStateListener(), Call State = " + callState +
                                ", Incoming Number = " + incomingNumber);
                        balanceUpdateNeeded = true;
                        Log.i(LOGTAG, "PhoneStateListener(), balanceUpdateNeeded flag set to true");
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        callState = "CALL_STATE_RINGING";
                        Log.i(LOGTAG, "PhoneStateListener(), Call State = " + callState +
                                ", Incoming Number = " + incomingNumber);
                        break;
                    default:
                        callState = "Unknown";
                        Log.i(LOGTAG, "PhoneStateListener(), Call State = " + callState +
                                ", Incoming Number = " + incomingNumber);
                        break;
                }
            }

            @Override
            @SuppressWarnings( "deprecation" )
            public void onServiceStateChanged(ServiceState serviceState) {
                super.onServiceStateChanged(serviceState);
                // Records the service state that doInBackground polls before dialling; the
                // in-service case also drives the start-up refresh below.
                switch (serviceState.getState()) {
                    case ServiceState.STATE_EMERGENCY_ONLY:
                        phoneServiceState = "STATE_EMERGENCY_ONLY";
                        Log.i(LOGTAG, "PhoneStateListener(), Service State = " + phoneServiceState);
                        break;
                    case ServiceState.STATE_IN_SERVICE:
                        phoneServiceState = "STATE_IN_SERVICE";
                        Log.i(LOGTAG, "PhoneStateListener(), Service State = " + phoneServiceState);

                        //Request update if device is starting up
                        Log.v(LOGTAG, "PhoneStateListener(), uptimeMillis = " + SystemClock.uptimeMillis() + ", uptimeSec = " + SystemClock.uptimeMillis()/1000);

                        //TODO Test if phone uptime less than couple of mins too

                        if (! pendingScreenLockRequest &&
                                ! MyAccessibilityService.pendingUssdRequest &&
                                sharedPreferences.getBoolean("autoUpdateEnabled", false) &&
                                SystemClock.uptimeMillis() < (1000  * 45)
                                ) {

                            // This boot refresh runs only when no lock-screen or USSD request is
                            // pending, auto-update is on and uptime is under 45,000 ms. SIM info
                            // is refreshed first because requestBalance does nothing while carrier
                            // is null or UNKNOWN.
                            if (teleMgmt.getSimState() == TelephonyManager.SIM_STATE_READY) {
                                // refresh sim info
                                updateSimInfo();
                            }

                            Log.i(LOGTAG, "PhoneStateListener(), Auto Update enabled and device uptime less that 45 seconds. Requesting balance");

                            KeyguardManager km = (KeyguardManager) Phone.this.getSystemService(Context.KEYGUARD_SERVICE);
                            Log.i(LOGTAG, "PhoneStateListener(), isKeyguardLocked = " + km.isKeyguardLocked());

                            // When locked, pendingScreenLockRequest is set before the request is
                            // queued, so the task dials but does not wait for the reply; when
                            // unlocked, the task waits up to 10 seconds for it.
                            if (km.isKeyguardLocked()) {
                                pendingScreenLockRequest = true;
                                requestBalance();
                            } else {
                                // Device is unlocked, don't wait
                                requestBalance();
                            }
                        }
                        break;
                    case ServiceState.STATE_OUT_OF_SERVICE:
                        phoneServiceState = "STATE_OUT_OF_SERVICE";
                        Log.i(LOGTAG, "PhoneStateListener(), Service State = " + phoneServiceState);
                        break;
                    case ServiceState.STATE_POWER_OFF:
                        phoneServiceState = "STATE_POWER_OFF";
                        Log.i(LOGTAG, "PhoneStateListener(), Service State = " + phoneServiceState);
                        break;
                    default:
                        phoneServiceState = "Unknown";
                        Log.i(LOGTAG, "PhoneStateListener(), Service State = " + phoneServiceState);
                        break;
                }
            }
        };
        // One listener handles both call and service state; this class never unregisters it, so it
        // reports for the life of the process.
        teleMgmt.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);

        IntentFilter statusIntentFilter = new IntentFilter(
                "USSD_RESPONSE");

        // Local broadcasts with action "USSD_RESPONSE" carry replies back to broadcastReceiver;
        // the static flag prevents a second registration in the same process.
        if (isReceiverRegistered == false) {
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                    broadcastReceiver,
                    statusIntentFilter);
            isReceiverRegistered = true;
        }

        // ACTION_SCREEN_OFF and ACTION_SCREEN_ON are delivered only to receivers registered at
        // runtime, so they are registered on this context rather than through the local manager.
        IntentFilter screenOffIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, screenOffIntentFilter);

        IntentFilter screenOnIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        // screenOnReceiver gets both screen-on and user-present intents, so userPresentTime moves
        // on either one.
        screenOnIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenOnReceiver, screenOnIntentFilter);

        IntentFilter simStateChangedFilter = new IntentFilter();
        simStateChangedFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
        registerReceiver(simStateReceiver, simStateChangedFilter);

        // Fills the SIM caches and the carrier at start when the SIM is already ready; otherwise
        // simStateReceiver or the in-service callback does it later.
        if (teleMgmt.getSimState() == TelephonyManager.SIM_STATE_READY) {
            updateSimInfo();
        }
    }

    @Override
    public void onTerminate() {
        Log.i(LOGTAG, "onTerminate()");
        super.onTerminate();
        unregisterReceiver(screenOffReceiver);
        unregisterReceiver(screenOnReceiver);
    }

    /**
     * Re-reads SIM details on every SIM state change that leaves the SIM ready, which is how a
     * swapped SIM is detected without restarting the process.
     */
    BroadcastReceiver simStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOGTAG, "simStateReceiver, onReceive()");
            Log.i(LOGTAG, "simStateReceiver, onReceive(), SimState = " + teleMgmt.getSimState());
            if (teleMgmt.getSimState() == TelephonyManager.SIM_STATE_READY) {
                updateSimInfo();
            }
        }
    };

    /**
     * Decides at screen-off whether to schedule an automatic balance refresh; a request already
     * pending from a locked state suppresses the whole check.
     */
    BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOGTAG, "screenOffReceiver, onReceive()");
            Log.i(LOGTAG, "pendingScreenLockRequest = " + pendingScreenLockRequest);
            if (! pendingScreenLockRequest) {

                // Check if lockscreen has any security
                boolean isLockscreenSecured = LockTest.doesDeviceHaveSecuritySetup(getApplicationContext());
                Log.i(LOGTAG, "screenOffReceiver, Secure lock screen Enabled = " + isLockscreenSecured);

                // 30 seconds when the keyguard is already locked and 120 seconds when the screen
                // went off unlocked; the thread below sleeps this long before checking the screen
                // again.
                int updateDelaySeconds = 120;
                // Check if device is locked
                KeyguardManager km = (KeyguardManager) Phone.this.getSystemService(Context.KEYGUARD_SERVICE);

                if (km.isKeyguardLocked()) {
                    updateDelaySeconds = 30;
                    Log.d(LOGTAG, "screenOffReceiver and locked. Setting updateDelay to " + updateDelaySeconds + " sec");
                } else {
                    updateDelaySeconds = 120;
                    Log.i(LOGTAG, "screenOffReceiver, but not locked. Setting updateDelay to " + updateDelaySeconds + " sec");
                }

                Log.i(LOGTAG, "Elapsed time since last balance update = " +
                        (System.currentTimeMillis() - getLastCreditUpdateTime()));
                // INTERVAL_HOUR * 2 is 7,200,000 ms. For example, a balance fetched 3 hours ago
                // gives 10,800,000, which is above it and flags an update; with no stored time
                // (0), the difference is always above it.
                if ((System.currentTimeMillis() - getLastCreditUpdateTime()) > AlarmManager.INTERVAL_HOUR * 2) {
                    balanceUpdateNeeded = true;
                }

                Log.d(LOGTAG, "screenOffReceiver, Auto-update = " + sharedPreferences.getBoolean("autoUpdateEnabled", false));
                Log.d(LOGTAG, "screenOffReceiver, Balance Update Needed = " + balanceUpdateNeeded );

                // All three conditions must hold: auto-update is on, there is a reason to update
                // (a call or a stale balance), and isAccessibilityServiceEnabled returns true.
                // That call can also send an analytics event.
                if (sharedPreferences.getBoolean("autoUpdateEnabled", false) && balanceUpdateNeeded && isAccessibilityServiceEnabled()) {
                    final int delaySeconds = updateDelaySeconds;
                    // A separate thread keeps the receiver from blocking during the 30 or 120
                    // second wait; SystemClock.sleep ignores interrupts, so the full delay always
                    // elapses.
                    new Thread(new Runnable() {
                        public void run() {
                            SystemClock.sleep(delaySeconds * 1000);
                            // Did user turn screen on within the delay
                            if (isScreenOn()) {
                                Log.i(LOGTAG, "screenOffReceiver, Screen is back on. Update aborted.");
                            } else {
                                Log.i(LOGTAG, "screenOffReceiver, Calling requestBalance() from new thread.");
                                autoUpdateRequestTimeFromScreenOff = SystemClock.uptimeMillis();
                                requestBalance();
                                // Set after requestBalance has only queued the task, which reads
                                // it after dialling; while it stays true, later screen-off events
                                // schedule nothing.
                                pendingScreenLockRequest = true;
                            }
                        }
                    }).start();
                }
            }
        }
    };

    BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOGTAG, "screenOnReceiver, onReceive()");
            // record when we last received ACTION_SCREEN_ON or ACTION_USER_PRESENT intents
            userPresentTime = SystemClock.uptimeMillis();
        }
    };

    /**
     * Reads the PowerManager state at call time; the background thread in screenOffReceiver uses
     * it after its delay.
     */
    public boolean isScreenOn() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    /**
     * Runs only with a ready SIM. It detects a SIM change by comparing the stored "subscriberId"
     * with the current one, refreshes the cached SIM fields, picks the carrier from the HNI lists
     * and sends one analytics event per call. On a first run nothing is stored, so "" differs and
     * the SIM counts as new.
     */
    public void updateSimInfo() {
        Log.i(LOGTAG, "updateSimInfo(), simState = " + teleMgmt.getSimState());
        if ( teleMgmt.getSimState() == TelephonyManager.SIM_STATE_READY ) {

            sharedPreferences = getSharedPreferences("topup_shared", MODE_PRIVATE);

            // Is this a new SIM?
            boolean isNewSim = false;
            if (! sharedPreferences.getString("subscriberId", "").equals(teleMgmt.getSubscriberId())) {
                isNewSim = true;
                Log.w(LOGTAG, "updateSimInfo(), Is new SIM.");
                // Drop the last SIM's cached copies so that the new SIM is read afresh.
                simSerial = simCountry = simCountryIso = subscriberId = simOperatorName = simMcc = simMnc = null;
                phoneNumber = creditBalance = null;
                // Zero makes getLastCreditUpdateTime reload from preferences, and once newSim has
                // cleared them it returns 0.
                lastCreditUpdateTime = 0;
            }

            // Update all SIM info to class variables
            simOperator = getSimOperator();           //simOperator = HNI

            simOperator = teleMgmt.getSimOperator();
            Log.i(LOGTAG, "updateSimInfo(), simOperator = " + simOperator);

            // After the reset above, these getters fetch fresh values from TelephonyManager; for
            // an unchanged SIM they return the cached ones.
            simSerial = getSimSerial();
            Log.i(LOGTAG, "updateSimInfo(), simSerial = " + simSerial);

            simCountry = getSimCountry();
            Log.i(LOGTAG, "updateSimInfo(), simCountry = " + simCountry);

            subscriberId = getSubscriberId();
            Log.i(LOGTAG, "updateSimInfo(), subscriberId = " + subscriberId);

            //Set Carrier for the SIM using HNI - Home Network Identifier (MCC + MNC)
            if (TRUE_HNI.contains(simOperator)) {
                carrier = SimCarrier.TRUE;
                supportedCarrier = true;
                Log.i(LOGTAG, "updateSimInfo(), Carrier is set to TRUE");
                carrierImg = R.drawable.truemoveh;
                tracker().send(new HitBuilders.EventBuilder()
                        .setCategory("App")
                        .setAction("Carrier")
                        .setLabel("Supported - " + carrier.name())
                        .build());
            } else if (AIS_HNI.contains(simOperator)) {
                carrier = SimCarrier.AIS;
                supportedCarrier = true;
                Log.i(LOGTAG, "updateSimInfo(), Carrier is set to AIS");
                carrierImg = R.drawable.ais;
                tracker().send(new HitBuilders.EventBuilder()
                        .setCategory("App")
                        .setAction("Carrier")
                        .setLabel("Supported - " + carrier.name())
                        .build());
            } else if (DTAC_HNI.contains(simOperator)) {
                carrier = SimCarrier.DTAC;
                supportedCarrier = true;
                Log.i(LOGTAG, "updateSimInfo(), Carrier is set to DTAC");
                carrierImg = R.drawable.dtac;
                tracker().send(new HitBuilders.EventBuilder()
                        .setCategory("App")
                        .setAction("Carrier")
                        .setLabel("Supported - " + carrier.name())
                        .build());
            } else {
                // For an unknown HNI the carrier becomes UNKNOWN, so requestBalance and
                // requestPhoneNumber do nothing, and carrierImg keeps whatever value it held
                // before.
                carrier = SimCarrier.UNKNOWN;
                supportedCarrier = false;
                Log.i(LOGTAG, "updateSimInfo(), Carrier is set to UNKNOWN");
                tracker().send(new HitBuilders.EventBuilder()
                        .setCategory("App")
                        .setAction("Carrier")
                        .setLabel("UNKNOWN SimOp" + simOperator)
                        .build());
            }

            // newSim runs last so that it stores the values just refreshed above, and its
            // "subscriberId" entry makes the next call treat this SIM as known.
            if (isNewSim) {
                newSim();
            }
        }
    }

    /**
     * Called only from updateSimInfo when the subscriber ID has changed; any exception while
     * building or writing the entries is caught and logged, so SIM handling carries on.
     */
    protected void newSim() {
        //Save details for new SIM
        try {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Clears every key in "topup_shared", not just SIM details. The stored phone number,
            // balance, update time and the autoUpdateEnabled setting are lost. updateSimInfo()
            // has already dropped the static in-memory copies of the last SIM's values.
            editor.clear();
            //TODO: Record time that first SIM was discovered and founds its carrier

            editor.putString("simSerial", getSimSerial());
            // This is the key that updateSimInfo compares on its next call.
            editor.putString("subscriberId", getSubscriberId());
            editor.putString("simCountryIso", getSimCountryIso());
            editor.putString("simOperator", getSimOperator());
            editor.putString("simOperatorName", getSimOperatorName());
            editor.putString("simMcc", getSimMcc());
            editor.putString("simMnc", getSimMnc());

            // apply writes to disk asynchronously, but the in-memory SharedPreferences reflect the
            // change at once, so the next updateSimInfo sees the new subscriber ID.
            editor.apply();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back from the in-memory carrier to a stored "simCarrier" string, and finally to
     * "UNKNOWN"; carrier stays null until updateSimInfo runs with a ready SIM.
     */
    public String getCarrier() {
        return (carrier != null) ? carrier.name() :
                (sharedPreferences.contains("simCarrier")) ?
                        sharedPreferences.getString("simCarrier", "") : SimCarrier.UNKNOWN.name();
    }

    enum SimCarrier {
        TRUE, AIS, DTAC, UNKNOWN
    }

    /**
     * Opens a FeedReaderDbHelper on each call, inserts one row of id, title and content, and
     * closes the helper; the row id returned by insert is discarded.
     */
    public void dbInsert(String id, String title, String content, Context appContext) {
        FeedReaderDbHelper dbHelper = new FeedReaderDbHelper(appContext);
        ContentValues values = new ContentValues();
        values.put(FeedReaderContract.FeedEntry.COLUMN_NAME_ENTRY_ID, id);
        values.put(FeedReaderContract.FeedEntry.COLUMN_NAME_TITLE, title);
        values.put(FeedReaderContract.FeedEntry.COLUMN_NAME_CONTENT, content);
        dbHelper.getWritableDatabase().insert(FeedReaderContract.FeedEntry.TABLE_NAME, null, values);
        dbHelper.close();
    }

    /**
     * Scans the enabled generic-feedback accessibility services for one from the package
     * "com.cydanex.topup" and returns true only on a match. When the list is not empty, it updates
     * the static accessibilityServiceEnabled, and it sends a "disabled" analytics event whenever
     * no match is found.
     */
    boolean isAccessibilityServiceEnabled() {
        boolean serviceEnabled = false;

        AccessibilityManager accMgr = (AccessibilityManager) getApplicationContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);

        List<AccessibilityServiceInfo> info = accMgr
                .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);

        if (info.isEmpty()) {
            Log.w(LOGTAG, "topup USSD service is not enabled");
            tracker().send(new HitBuilders.EventBuilder()
                    .setCategory("AccessibilityService")
                    .setAction("Status")
                    .setLabel("disabled")
                    .build());
        } else {
            boolean ussdAccessibilityServiceEnabled = false;
            for (int i = 0; i < info.size(); i++) {
                AccessibilityServiceInfo svcInfo = info.get(i);
                Log.i(LOGTAG,"Enabled Accessibility Services count: " + info.size());
                String s = svcInfo.getResolveInfo().serviceInfo.applicationInfo.packageName;
                Log.i(LOGTAG,"Enabled Accessibility Service (" + i + ") is: " + s);
                // The comparison is on the package, not the service class, so any generic-feedback
                // service from this package counts as a match.
                if (s.equals("com.cydanex.topup")) {
                    ussdAccessibilityServiceEnabled = true;
                }
            }
            if (ussdAccessibilityServiceEnabled) {
                accessibilityServiceEnabled = true;
                serviceEnabled = true;
                Log.i(LOGTAG, "USSD service is enabled.");
                // After one "enabled" event is reported, the flag is cleared, so later checks send
                // nothing until it is set again.
                if (gotoAccessibilityServicesClicked) {
                    // Only record that this action happened if user came from Settings fragment
                    tracker().send(new HitBuilders.EventBuilder()
                            .setCategory("AccessibilityService")
                            .setAction("Status")
                            .setLabel("enabled")
                            .build());
                    gotoAccessibilityServicesClicked = false;
                }
            } else {
                accessibilityServiceEnabled = false;
                Log.w(LOGTAG, "USSD service is not enabled.");
                tracker().send(new HitBuilders.EventBuilder()
                        .setCategory("AccessibilityService")
                        .setAction("Status")
                        .setLabel("disabled")
                        .build());
            }
        }

        return serviceEnabled;
    }

    /**
     * Looks in memory first, then in the "phoneNumber" preference, and only then starts a USSD
     * request. The placeholder "Pending..." stays in the static field, so repeated calls return it
     * without queuing more requests; with a null or UNKNOWN carrier no request is sent and the
     * placeholder remains.
     */
    public String getPhoneNumber() {
        if (phoneNumber != null) {
            return phoneNumber;
        } else if (sharedPreferences.contains("phoneNumber")) {
            phoneNumber = sharedPreferences.getString("phoneNumber", null);
            //TODO: Refresh phone number after specified time. Maybe at start
            return phoneNumber;
        } else {
            phoneNumber = "Pending...";
            requestPhoneNumber();
            return phoneNumber;
        }
    }

    public int getCarrierImg() {
        return carrierImg;
    }

    /**
     * Chooses the format from the age of the last update. Within the last 24 hours (INTERVAL_DAY,
     * 86,400,000 ms) it shows only a short time, otherwise only a date, in the default locale and
     * time zone. For example, an update 2 hours ago shows a time and one 30 hours ago shows a
     * date; a recorded time of 0 takes the date branch and formats the epoch.
     */
    public String getCreditLastUpdatedDateFormated() {
        GregorianCalendar c = new GregorianCalendar();
        long timeInMillis = getLastCreditUpdateTime();
        Log.i(LOGTAG, "Time in millis: " + timeInMillis);

        String df = ""; //Date and/or time formatter

        // See if update time is more than one day. To calculate if it came today or yesterday
        if (timeInMillis >= System.currentTimeMillis() - AlarmManager.INTERVAL_DAY) {
            Log.i(LOGTAG, "Last Update is less than one day");
            //Show only time
            //use time formatter
            c.setTimeInMillis(timeInMillis);
            df = DateFormat.getTimeInstance(DateFormat.SHORT).format(c.getTime());
            Log.i(LOGTAG, "Formated date and time: " + df);

        } else {
            Log.i(LOGTAG, "Last Update is more that one day");
            //Show only date
            //use date formatter
            c.setTimeInMillis(timeInMillis);
            df = DateFormat.getDateInstance().format(c.getTime());
            Log.i(LOGTAG, "Formated date and time: " + df);
        }
        return df;
    }

    /**
     * Uses the same three-step lookup as getPhoneNumber, with the "creditBalance" preference and
     * the "Updating..." placeholder, which also stays until a balance reply arrives.
     */
    public String getCreditBalance() {
        if (creditBalance != null) {
            return creditBalance;
        } else if (sharedPreferences.contains("creditBalance")) {
            creditBalance = sharedPreferences.getString("creditBalance", null);
            //TODO: Refresh credit balance after specified time.
            return creditBalance;
        } else {
            creditBalance = "Updating...";
            requestBalance();
            return creditBalance;
        }
    }

    /**
     * Returns 0 when nothing is cached or stored; a loaded preference value is cached so later
     * calls skip the read, except that a stored 0 is read again each time.
     */
    public long getLastCreditUpdateTime() {
        long updateTime = 0;
        if (lastCreditUpdateTime > 0) {
            updateTime = lastCreditUpdateTime;
        } else if (sharedPreferences.contains("lastCreditUpdatedTime")) {
            lastCreditUpdateTime = sharedPreferences.getLong("lastCreditUpdatedTime", 0);
            updateTime = lastCreditUpdateTime;
        }
        return updateTime;
    }

    /**
     * Each getter below caches its value in a static field on first use, and the cache lasts until
     * updateSimInfo clears it for a new SIM; a null result is not cached, so the next call asks
     * again.
     */
    public String getSimCountryIso() {
        if (simCountryIso != null) {
            return simCountryIso;
        } else {
            simCountryIso = teleMgmt.getSimCountryIso().toUpperCase();
            return simCountryIso;
        }
    }

    public String getSimOperator() {
        if (simOperator != null) {
            return simOperator;
        } else {
            simOperator = teleMgmt.getSimOperator();
            return simOperator;
        }
    }

    public String getSimOperatorName() {
        if (simOperatorName != null) {
            return simOperatorName;
        } else {
            simOperatorName = teleMgmt.getSimOperatorName();
            return simOperatorName;
        }
    }

    public String getSubscriberId() {
        if (subscriberId != null) {
            return subscriberId;
        } else {
            subscriberId = teleMgmt.getSubscriberId();
            return subscriberId;
        }
    }

    public String getSimMcc() {
        if (simMcc != null) {
            return simMcc;
        } else {
            // Splits the HNI by position: the first three characters form the MCC and the rest the
            // MNC. For example, "12345" gives "123" here and "45" in getSimMnc.
            simMcc = getSimOperator().substring(0,3);
            return simMcc;
        }
    }

    public String getSimMnc() {
        if (simMnc != null) {
            return simMnc;
        } else {
            simMnc = getSimOperator().substring(3);
            return simMnc;
        }
    }

    public String getSimCountry() {
        if (simCountry != null) {
            return simCountry;
        } else {
            simCountry = teleMgmt.getSimCountryIso().toUpperCase();
            return simCountry;
        }
    }

    public String getSimSerial() {
        if (simSerial != null) {
            return simSerial;
        } else {
            simSerial = teleMgmt.getSimSerialNumber();
            return simSerial;
        }
    }

    /**
     * With no carrier yet (null) or an UNKNOWN one, nothing is dialled, so getPhoneNumberUri and
     * getBalanceUri are reached only for the three known carriers and never return null from here.
     */
    public void requestPhoneNumber() {
        if (carrier != null && ! carrier.equals(SimCarrier.UNKNOWN)) {
            Uri uri = getPhoneNumberUri();
            sendUssdRequest(uri, PHONE_NUMBER_REQUEST);
        }
    }

    public void requestBalance() {
        if (carrier != null && ! carrier.equals(SimCarrier.UNKNOWN)) {
            sendUssdRequest(getBalanceUri(), CREDIT_BALANCE_REQUEST);
        }
    }

    /**
     * Bundles the URI and the request type so that one AsyncTask parameter carries both.
     */
    private class UssdRequestObj {
        public Uri uri;
        public int type;
    }

    void sendUssdRequest(Uri uriUssdCode, int type) {
        UssdRequestObj obj = new UssdRequestObj();
        obj.uri = uriUssdCode;
        obj.type = type;
        Log.i(LOGTAG, uriUssdCode.toString());
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so a new request waits
        // behind the service, pending-request and reply waits of the task before it, up to about
        // 31 seconds.
        new RequestUssdAsyncTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, obj);
    }

    /**
     * Returns null for UNKNOWN; callers check the carrier before calling.
     */
    public Uri getPhoneNumberUri() {
        Uri returnUri = null;
        switch (carrier) {
            case TRUE:
                returnUri = getUriUssdCode(USSD_MYNUMBER_TRUE);
                break;
            case AIS:
                returnUri = getUriUssdCode(USSD_MYNUMBER_AIS);
                break;
            case DTAC:
                returnUri = getUriUssdCode(USSD_MYNUMBER_DTAC);
                break;
            default:
                break;
        }
        return returnUri;
    }

    public Uri getBalanceUri() {
        Uri returnUri = null;
        switch (carrier) {
            case TRUE:
                returnUri = getUriUssdCode(USSD_BALANCE_TRUE);
                break;
            case AIS:
                returnUri = getUriUssdCode(USSD_BALANCE_AIS);
                break;
            case DTAC:
                returnUri = getUriUssdCode(USSD_BALANCE_DTAC);
                break;
            default:
                break;
        }
        return returnUri;
    }

    /**
     * Uri.encode("#") gives "%23"; a raw "#" would be parsed as the start of a URI fragment and
     * dropped from the dialled string. For example, "*1" becomes "tel:*1%23".
     */
    protected Uri getUriUssdCode(String ussdCode) {
        String encodedHash = Uri.encode("#");
        //TODO: Wrap in try catch and check for unsupported carrier
        return Uri.parse("tel:" + ussdCode + encodedHash);
    }

    /**
     * Returns the first number with 1 to 4 digits, a point and exactly two decimals. For example,
     * "Balance 25.50, bonus 3.00" gives "25.50", while a message with no such number, such as
     * "Balance 25", gives "0.00".
     */
    public static String extractCurrency(String eMessage) {

        String extractedCurrency;

        Pattern pattern = Pattern.compile("(\\d{1,4}\\.\\d{2})");

        Matcher matcher = pattern.matcher(eMessage);

        if (matcher.find()) {
            extractedCurrency = matcher.group();

            Log.i(LOGTAG, "Extracted balance from message: " + extractedCurrency);
        } else {
            extractedCurrency = "0.00";
        }
        return extractedCurrency;
    }

    /**
     * Uses the SIM's upper-case country code as the default region, so numbers without a country
     * prefix are read as local; it relies on simCountry having been filled by updateSimInfo. Only
     * the first number found is checked. If it is valid, its national format is returned and its
     * E.164 form is written to phoneNumberE164; otherwise null is returned and phoneNumberE164
     * keeps its old value.
     */
    public static String extractPhoneNumber(String message) {
        String extractedPhoneNumber = null;
        Phonenumber.PhoneNumber number = null;

        // Find phone number in string. There may be more than one and may not be valid
        String defaultCountryISO = simCountry;  //Format 'ZA' instead of '+27'
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        if (phoneUtil.findNumbers(message,defaultCountryISO).iterator().hasNext()) {
            number = phoneUtil.findNumbers(message, defaultCountryISO).iterator().next().number();
        }

        if (number != null) {
            boolean isPhoneNumberValid = phoneUtil.isValidNumber(number);
            if (isPhoneNumberValid) {
                extractedPhoneNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

                //Get number context
                int extractedCountryCode = number.getCountryCode();
                if (extractedCountryCode != phoneUtil.getCountryCodeForRegion(defaultCountryISO)) {
                    String newCountryCodeISO = phoneUtil.getRegionCodeForNumber(number);
                    Locale obj = new Locale("",newCountryCodeISO);
                }

                //Extract number as E164 including country code
                phoneNumberE164 = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);

            }
        }

        return extractedPhoneNumber;
    }

    /**
     * Runs three one-second polling stages on the executor thread: wait for service, wait for an
     * earlier request to clear, and wait for the reply after dialling. A timeout in any stage
     * cancels the task, so completion goes to onCancelled; only a run that is not cancelled
     * reaches onPostExecute.
     */
    private class RequestUssdAsyncTask extends AsyncTask<UssdRequestObj, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(UssdRequestObj... parms) {
            // Only the first parameter is read; sendUssdRequest always passes exactly one.
            Uri uriUssdCode = parms[0].uri;

            // Loop 10 seconds if not IN_SERVICE
            Log.i(LOGTAG, "doInBackground(), Phone Service State = " + phoneServiceState);
            int count = 0;
            // Waits up to about 11 one-second polls for the listener to report in service; no
            // report yet (null) counts as not in service.
            // cancel(true) only marks the task; the check after the next loop then skips the dial,
            // and AsyncTask runs onCancelled instead of onPostExecute.
            while (! "STATE_IN_SERVICE".equals(phoneServiceState)) {
                Log.i(LOGTAG, "doInBackground(), Phone Service State = " + phoneServiceState);
                try {
                    Thread.sleep(1000);
                    Log.i(LOGTAG, "doInBackground(), Phone Service State wait counter = " + ++count);
                    if (count > 10) {
                        Log.e(LOGTAG, "doInBackground(), We waited 10 seconds and the phone service state is not IN_SERVICE. Canceling request.");
                        this.cancel(true);
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Wait up to 10 seconds for any pending USSD request to clear
            int secondsCountPre = 0;
            // The flag is set by a task that has dialled and cleared by broadcastReceiver or
            // onCancelled, so this loop waits out a reply that is still arriving for another
            // request.
            while (MyAccessibilityService.pendingUssdRequest) {
                try {
                    Log.i(LOGTAG, "doInBackground(), Waiting for pending tasks to clear, Seconds: " + String.valueOf(secondsCountPre));
                    Thread.sleep(1000);
                    secondsCountPre += 1;
                    // Gives up on the tenth second, so this stage makes at most 10 polls.
                    if (secondsCountPre >= 10) {
                        Log.e(LOGTAG, "doInBackground(), Canceling AsyncTask!!");
                        this.cancel(true);
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // A task cancelled by either wait above ends here, without dialling.
            if (isCancelled()) {
                return "";
            }

            // set variable of request type
            pendingUssdRequestType = parms[0].type;
            // The type is set before the pending flag and before dialling, so whatever reads it
            // when the reply arrives sees this request's type.
            Log.i(LOGTAG, "doInBackground(), Set RequestType to " + pendingUssdRequestType);

            // Set variable used in onReceive of BroadcastReceiver so we know to extract balance
            MyAccessibilityService.pendingUssdRequest = true;

            Log.i(LOGTAG, "doInBackground(), Set pendingUssdRequest to " + MyAccessibilityService.pendingUssdRequest);

            // ACTION_CALL dials the code at once instead of showing it in the dialer, and it needs
            // the CALL_PHONE permission. NEW_TASK is required because startActivity is called on
            // the Application context, not an Activity.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(uriUssdCode);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Get an Intent that will explicitly start the dialer with our ussd code
            PackageManager pm = getApplicationContext().getPackageManager();
            // resolveActivity finds the activity the system would choose and pins it, so no
            // chooser appears; if nothing resolves, it returns null, and setComponent(null) leaves
            // the intent implicit.
            ComponentName cName = intent.resolveActivity(pm);
            intent.setComponent(cName);

            Log.i(LOGTAG, "doInBackground(), Start Intent " + intent);
            startActivity(intent);

            // Wait at most 10 seconds for the response, after which the task is cancelled.
            // Don't wait if the request came from ScreenOffReceiver.

            if (! pendingScreenLockRequest) {
                // For a request from the locked or screen-off path, the task returns right after
                // dialling and onPostExecute runs while the flag is still set; the reply's
                // broadcast clears it later.
                int secondsCount = 0;
                while (MyAccessibilityService.pendingUssdRequest) {
                    try {
                        Thread.sleep(1000);

                        secondsCount += 1;

                        // The timeout check comes before publishProgress, so the published values
                        // run from 1 to 9 and the tenth second cancels instead of publishing.
                        if (secondsCount >= 10) {
                            Log.e(LOGTAG, "doInBackground(), Canceling AsyncTask!!");
                            this.cancel(true);
                            break;
                        }
                        publishProgress(secondsCount);
                        Log.i(LOGTAG, "doInBackground(), Waiting for UssdRequest to complete. Request Type: " + pendingUssdRequestType + " Seconds: " + secondsCount);
                        Log.v(LOGTAG, "doInBackground(), Call State: " + teleMgmt.getCallState());
                        Log.v(LOGTAG, "doInBackground(), Sim State: " + teleMgmt.getSimState());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return "";
        }

        /**
         * Clears the pending flag so that queued tasks are not held up by a request that timed
         * out, and marks progress as idle; balanceUpdateNeeded stays set, so a later screen-off
         * can retry.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            MyAccessibilityService.pendingUssdRequest = false;
            ussdAsyncTaskProgress = -1;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the main thread; values[0] is the number of seconds waited for the reply.
            ussdAsyncTaskProgress = values[0];
            Log.i(LOGTAG, "onProgressUpdate(), ussdAsyncTaskProgress value: " + ussdAsyncTaskProgress);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Any finished request, including a phone-number request, clears balanceUpdateNeeded;
            // on the lock-screen path this happens right after dialling, before any reply arrives.
            balanceUpdateNeeded = false;
            ussdAsyncTaskProgress = -1;
            Log.i(LOGTAG, "onPostExecute(), pendingUssdRequest value: " + MyAccessibilityService.pendingUssdRequest);
        }
    }

    /**
     * Handles the local USSD_RESPONSE broadcasts: "REQUEST_TYPE" decides whether "EVENT_MESSAGE"
     * is parsed as a phone number or as a balance, and an unknown or missing type only clears the
     * pending flag.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOGTAG, "onReceive(), " + intent);
            int requestType = intent.getIntExtra("REQUEST_TYPE", -1);
            Log.i(LOGTAG, "onReceive(), REQUEST_TYPE: " + requestType);

            if (requestType == PHONE_NUMBER_REQUEST) {
                String eMessage = intent.getStringExtra("EVENT_MESSAGE");
                Log.i(LOGTAG, "onReceive(), " + eMessage);

                // A message with no valid number yields null, which then replaces both the
                // local-format and the plain phone-number fields.
                phoneNumberLocalFormat = extractPhoneNumber(eMessage);
                phoneNumber = phoneNumberLocalFormat;
                Log.i(LOGTAG, "onReceive(), phoneNumberLocalFormat set to: " + phoneNumberLocalFormat);

                // Save values to shared prefs
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Passing null to putString has the same effect as removing the key, so after a
                // failed parse getPhoneNumber finds neither a cached value nor a preference and
                // requests the number again.
                editor.putString("phoneNumber", phoneNumberLocalFormat);
                editor.apply();

                tracker().send(new HitBuilders.EventBuilder()
                        .setCategory("App")
                        .setAction("PhoneNumber")
                        .setLabel("true")
                        .setValue(1)
                        .build());

            } else if (requestType == CREDIT_BALANCE_REQUEST) {
                String eMessage = intent.getStringExtra("EVENT_MESSAGE");
                Log.i(LOGTAG, eMessage);

                // A message that can't be parsed is stored as "0.00" with the current time, the
                // same way as a real balance.
                creditBalance = extractCurrency(eMessage);
                Log.i(LOGTAG, "onReceive(), Current Credit Balance is " + creditBalance);

                lastCreditUpdateTime = System.currentTimeMillis();
                Log.i(LOGTAG, "onReceive(), Credit balance update time (millis) is: " + lastCreditUpdateTime);

                // Save values to shared prefs
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The key "lastCreditUpdatedTime" is the one getLastCreditUpdateTime reads, even
                // though it differs from the field name.
                editor.putLong("lastCreditUpdatedTime", lastCreditUpdateTime);
                editor.putString("creditBalance", creditBalance);
                editor.apply();


                tracker().send(new HitBuilders.EventBuilder()
                        .setCategory("App")
                        .setAction("Balance")
                        .setLabel("true")
                        .setValue(1)
                        .build());

                // Sends ACTION_APPWIDGET_UPDATE with the ids of every placed
                // TopupAppWidgetProvider widget so the provider redraws them all; with no widgets
                // placed, the id array is empty.
                Intent widgetIntent = new Intent(context, TopupAppWidgetProvider.class);
                widgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

                AppWidgetManager widgetMgr = AppWidgetManager.getInstance(context.getApplicationContext());

                int[] widgetIds = widgetMgr.getAppWidgetIds(
                        new ComponentName(context.getApplicationContext(), TopupAppWidgetProvider.class));


                widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
                //Tell receiver to lookup balance and update widget;
                Log.i(LOGTAG, "onReceive(), Sending broadcast update to widget.");
                Phone.this.sendBroadcast(widgetIntent);

            }
            // Cleared last for every request type; this ends the reply wait in doInBackground on
            // its next one-second poll and lets a queued task get past its pending-request wait.
            MyAccessibilityService.pendingUssdRequest = false;
        }
    };
}
