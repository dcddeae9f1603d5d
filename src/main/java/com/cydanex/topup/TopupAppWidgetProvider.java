/*
 * Reacts to home-screen widget events. Adding the first widget and removing the last each send an
 * analytics event, while resizing and the periodic update both start UpdateWidgetService, which
 * redraws the widgets. A tap on a widget comes back here as the ACTION_CLICK broadcast built by
 * that service and opens MainActivity. Both resize and update pass every current widget id of this
 * provider, not only the ids the system named.
 */
package com.cydanex.topup;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;

public class TopupAppWidgetProvider extends AppWidgetProvider {

	static final String LOGTAG = "TopupAppWidgetProvider";

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Log.i(LOGTAG, "onEnabled()");
		Phone.tracker().send(new HitBuilders.EventBuilder().setCategory("App Widget").setAction("Added").build());
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Log.i(LOGTAG, "onDisabled()");
		Phone.tracker().send(new HitBuilders.EventBuilder().setCategory("App Widget").setAction("Removed").build());
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(LOGTAG, "onReceive()");

		final String action = intent.getAction();
		// ACTION_CLICK is the action the service sets on each widget's click intent. Any other
		// action goes to the base class, which dispatches it to the update, options and enable
		// callbacks.
		if(action.equals("ACTION_CLICK")) {
			Intent i = new Intent(context, MainActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is needed because a receiver context has no activity task to
			// start into.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		Log.i(LOGTAG, "onAppWidgetOptionsChanged()");

        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // String.valueOf of the raw Bundle value turns a missing entry into the text "null" rather
        // than failing.
        String minWidth = String.valueOf(options.get(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
        String maxWidth = String.valueOf(options.get(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH));

        Log.v(LOGTAG, "OPTION_APPWIDGET_MIN_WIDTH: " + minWidth);
        Log.v(LOGTAG, "OPTION_APPWIDGET_MAX_WIDTH: " + maxWidth);
		Phone.tracker().send(new HitBuilders.EventBuilder().setCategory("App Widget").setAction("Resized").setLabel("Min-Width = " + minWidth ).build());
		Phone.tracker().send(new HitBuilders.EventBuilder().setCategory("App Widget").setAction("Resized").setLabel("Max-Width = " + maxWidth ).build());

        ComponentName thisWidget = new ComponentName(context, TopupAppWidgetProvider.class);
        // All ids of this provider are sent, so the service redraws every instance, not only the
        // resized one.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        Intent appwidgetUpdateIntent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
        appwidgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        appwidgetUpdateIntent.setFlags(0);
        context.startService(appwidgetUpdateIntent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.i(LOGTAG, "onUpdate()");

        ComponentName thisWidget = new ComponentName(context, TopupAppWidgetProvider.class);
        int[] appWidgetIdsNew = appWidgetManager.getAppWidgetIds(thisWidget);

        Intent i = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIdsNew);
        i.setFlags(0);
        context.startService(i);
	}
	
}
