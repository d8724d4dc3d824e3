/*
 * Home screen widget whose button opens the main activity. onUpdate binds the button to a
 * broadcast with toggleAction aimed back at this provider. onReceive catches that broadcast,
 * records in preferences that the widget has been tried, and launches MainActivity.
 */
package com.solvilin.fastapplocker.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.ui.MainActivity;

public class WidgetLaunchApp extends AppWidgetProvider {

    /**
     * The class name is prefixed to the suffix, so this action differs from
     * WidgetStartStopService's toggle action even though both use the same suffix.
     */
    public static String toggleAction = WidgetLaunchApp.class.getName() + "toggle_button";

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches system widget broadcasts such as updates to onUpdate before the custom
        // action is checked.
        super.onReceive(context, intent);
        if (intent.getAction().equals(toggleAction)) {
            AppPreferences appPreferences = new AppPreferences(context);
            appPreferences.putValue(R.string.pref_key_widget_had_tried, true);
            appPreferences.apply();
            Intent launchIntent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed because the activity is started from a receiver context rather
            // than from an activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Intent intent = new Intent(context, WidgetLaunchApp.class);
        intent.setAction(toggleAction);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // The ids extra is attached but never read back in onReceive.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // Get the layout for the App Widget and attach an on-click listener
        // to the button
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        views.setOnClickPendingIntent(R.id.img_open_app, pendingIntent);
        // Tell the AppWidgetManager to perform an update on the app widgets
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
