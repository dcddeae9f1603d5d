package com.cydanex.topup;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.RemoteViews;

import com.google.android.gms.analytics.HitBuilders;

import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

/**
 * Started service that redraws the widgets from stored preferences and then stops itself; onBind
 * returns null, so it cannot be bound.
 */
public class UpdateWidgetService extends Service {
	
	private static final String LOG = "UpdateWidgetService";
	/*
	 * ACTION_CLICK: is used for when the user clicks on the widget to bring up the app.
	 */
	private static final String ACTION_CLICK = "ACTION_CLICK";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(LOG, "Called");
		/*
		 * The phone number, balance and last update time are read from the SharedPreferences.
		 */
		SharedPreferences sharedPreferences = getSharedPreferences("topup_shared", Context.MODE_PRIVATE);
		// When nothing is stored yet, the number is "Unsupported", the balance "0" and the time 0.
		// Time 0 is more than a day old, so it is shown as a date.
		String phoneNumber = sharedPreferences.getString("phoneNumber", "Unsupported");
		String creditBalance = sharedPreferences.getString("creditBalance", "0");
		long creditLastUpdatedLong = sharedPreferences.getLong("lastCreditUpdatedTime", 0);
		String creditLastUpdated = getCreditLastUpdatedDateFormated(creditLastUpdatedLong);
		boolean enabled = isAccessibilityServiceEnabled();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		/*
		 * These appWidgetIds are the ids from the original intent that was sent out. 
		 * These are not the same as the appWidgetIds that we get below from appWidgetManager.
		 */
		int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		ComponentName thisWidget = new ComponentName(getApplicationContext(), TopupAppWidgetProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget); 
		
		Log.w(LOG, "From Intent: " + String.valueOf(appWidgetIds.length));
		Log.w(LOG, "Direct: " + String.valueOf(allWidgetIds.length));
		
		for (int appWidgetId : appWidgetIds) {
			int number = (new Random().nextInt(100));
			Log.w(LOG, "WidgetExample " + String.valueOf(number));
			RemoteViews views = null;
			/* 
			 * Checks the width of the installed widget and decides which RemoteView to use.
			 * appWidgetMinWidth is the minimum resize able dimension of the widget.
			 */
			Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
			// Width is in dp. A missing option reads as 0, which also selects the small layout.
			if (widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) < 100) {
				views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.topup_appwidget_small);
				Log.d(LOG, "accessibilityServiceEnabled = " + enabled);
				if (!enabled) {
					/*
					 * Shows the error layout instead of the phone info when the accessibility service is not on. 
					 */
					views.setViewVisibility(R.id.relativeLayoutErrorSmall, View.VISIBLE);
					views.setViewVisibility(R.id.relativeLayoutPhoneInfoSmall, View.GONE);
				} else if (enabled) {
					/*
					 * This toggles the Accessibility Status either telling you that you have accessibility settings off or on.
					 */
					views.setViewVisibility(R.id.relativeLayoutErrorSmall, View.GONE);
					views.setViewVisibility(R.id.relativeLayoutPhoneInfoSmall, View.VISIBLE);
					// The small layout never shows the phone number.
					views.setViewVisibility(R.id.textViewWidgetPhoneNumber, View.GONE);
					Log.d(LOG, "Phone.supportedCarrier = " + Phone.supportedCarrier);
					if (!Phone.supportedCarrier) {
						views.setTextViewText(R.id.textViewBalanceLabel, "");
						views.setTextViewText(R.id.textViewWidgetBalance, "Error");
						views.setTextViewText(R.id.textViewLastUpdated, "");
					} else {
						// A balance over 6 characters, e.g. "1234.50" (7), is drawn at 16sp. The
						// views are new on every pass, so a shorter balance keeps the layout's own
						// size.
						if (creditBalance.length() > 6) {
							views.setTextViewTextSize(R.id.textViewWidgetBalance, TypedValue.COMPLEX_UNIT_SP, 16);
						}
						views.setTextViewText(R.id.textViewWidgetBalance, creditBalance);
						views.setTextViewText(R.id.textViewLastUpdated, creditLastUpdated);
					}
				}
			} else {
				views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.topup_appwidget);
				Log.d(LOG, "Phone.accessibilityServiceEnabled = " + enabled);
				if (!enabled) {
					/*
					 * This toggles the Accessibility Status either telling you that you have accessibility settings off or on.
					 */
					views.setViewVisibility(R.id.relativelayoutError, View.VISIBLE);
					views.setViewVisibility(R.id.relativeLayoutPhoneInfo, View.GONE);
					Phone.tracker().send(new HitBuilders.EventBuilder().setCategory("App Widget").setAction("Update-Error").setLabel("Error").build());
				} else if (enabled) {
					views.setViewVisibility(R.id.relativelayoutError, View.GONE);
					views.setViewVisibility(R.id.relativeLayoutPhoneInfo, View.VISIBLE);
					Log.d(LOG, "Phone.supportedCarrier = " + Phone.supportedCarrier);
					if (!Phone.supportedCarrier) {
						views.setViewVisibility(R.id.textViewWidgetPhoneNumber, View.VISIBLE);
						views.setTextViewText(R.id.textViewWidgetPhoneNumber, "Unsupported");
						views.setTextViewText(R.id.textViewBalanceLabel, "Carrier");
						views.setTextViewText(R.id.textViewWidgetBalance, "");
						views.setTextViewText(R.id.textViewLastUpdated, "");
						Phone.tracker().send(new HitBuilders.EventBuilder().setCategory("App Widget").setAction("Unsupported-Carrier").setLabel("Unsupported").build());
					} else {
						views.setViewVisibility(R.id.textViewWidgetPhoneNumber, View.VISIBLE);
						views.setTextViewText(R.id.textViewWidgetPhoneNumber, phoneNumber);
						views.setTextViewText(R.id.textViewBalanceLabel, "Balance: ");
						views.setTextViewText(R.id.textViewWidgetBalance, creditBalance);
						views.setTextViewText(R.id.textViewLastUpdated, creditLastUpdated);
						Phone.tracker().send(new HitBuilders.EventBuilder().setCategory("App Widget").setAction("Balance-Update").setLabel("Balance-Update").build());
					}
				}
			}
			
			/* Here we create and set the On Click Pending Intent for each widget */
			Intent clickIntent = new Intent(getApplicationContext(), TopupAppWidgetProvider.class);
			clickIntent.setAction(ACTION_CLICK);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            PendingIntent clickPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.frameLayoutAppWidget, clickPendingIntent);
			
            appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		
		// The service keeps no state between starts; each start rereads the preferences.
		this.stopSelf();
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Times within the last 86,400,000 ms (24 hours) show as a short time, such as "3:45 PM".
	 * Older times show as a date in the default style. A time in the future also counts as within
	 * the day.
	 */
	public String getCreditLastUpdatedDateFormated(long creditLastUpdatedMillis) {
		String formatedDateMessage;
		GregorianCalendar gregorianCalendar = new GregorianCalendar();
		Log.i(LOG, "Time in millis: " + creditLastUpdatedMillis);
		/* Checks if the last time the balance was updated was in the last 24 hours or not.
		 * If the time was in the last 24 hours only the time will be shown, otherwise the date will be shown.
		 */
		if (creditLastUpdatedMillis >= (System.currentTimeMillis() - AlarmManager.INTERVAL_DAY)) {
			Log.i(LOG, "Last Update is less than one day");
			gregorianCalendar.setTimeInMillis(creditLastUpdatedMillis);
			DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
			formatedDateMessage = dateFormat.format(gregorianCalendar.getTime());
			Log.i(LOG, "Formated date and time: " + formatedDateMessage);
		} else {
			Log.i(LOG, "Last Update is more that one day");
			gregorianCalendar.setTimeInMillis(creditLastUpdatedMillis);
			DateFormat dateFormat = DateFormat.getDateInstance();
			formatedDateMessage = dateFormat.format(gregorianCalendar.getTime());
			Log.i(LOG, "Formated date and time: " + formatedDateMessage);
		}
		
		return formatedDateMessage;
	}

	/*
	 * Checks whether this app's accessibility service is among the enabled ones.
	 */
	boolean isAccessibilityServiceEnabled() {
		boolean result;
		boolean accessibilitySettingsOn;
		AccessibilityManager manager = (AccessibilityManager)getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
		// Only services with FEEDBACK_GENERIC are listed, so this app's service must declare that
		// feedback type to be found.
		List<AccessibilityServiceInfo> enabledServices = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
		if (enabledServices.isEmpty()) {
			Log.w(LOG, "topup USSD service is not enabled");
			result = false;
		} else {
			accessibilitySettingsOn = false;
			for (int i = 0; i < enabledServices.size(); i++) {
				Log.i(LOG, "Enabled Accessibility Services count: " + enabledServices.size());
				String enabledServiceName = enabledServices.get(i).getResolveInfo().serviceInfo.applicationInfo.packageName;
				Log.i(LOG, "Enabled Accessibility Service (" + i + ") is: " + enabledServiceName);
				// Matching is by package name, so any accessibility service from this package
				// counts as enabled.
				if (enabledServiceName.equals("com.cydanex.topup")) {
					accessibilitySettingsOn = true;
				}
			}
			if (accessibilitySettingsOn) {
				Log.i(LOG, "USSD service is enabled.");
				result = true;
			} else {
				Log.w(LOG, "USSD service is not enabled.");
				result = false;
			}
		}
		return result;
	}
}
