/*
 * Widget that shows whether locking is on and lets a tap start the lock service. onUpdate draws
 * each instance with the on or off icon, taken from the lock status preference, and binds the tap
 * to a toggleAction broadcast. onReceive handles that tap. If the service is running, it shows the
 * lock screen for a fixed key unless the app is unlocked. Otherwise it stores the lock status as
 * true, starts the service and shows a toast. The update on and off actions only swap the icon on
 * every instance.
 */
package com.solvilin.fastapplocker.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.lock.AppLockService;
import com.solvilin.fastapplocker.lock.LockService;
import com.solvilin.fastapplocker.prefs.AppPreferences;

public class WidgetStartStopService extends AppWidgetProvider {

    /**
     * Only toggleAction is bound to a click here. The two update actions are matched in onReceive
     * whatever their sender.
     */
    public static String toggleAction = WidgetStartStopService.class.getName() + "toggle_button";
    public static String updateOnAction = WidgetStartStopService.class.getName() + "update_widget_on";
    public static String updateOffAction = WidgetStartStopService.class.getName() + "update_widget_off";

    private static boolean widgetEnabled = false;

    Handler handler = new Handler();


    /**
     * While the app is unlocked a tap on a running service does nothing at all.
     */
    private void showLockerIfNotUnlocked(Context context, boolean shouldWaitResume){
        AppPreferences appPreferences = new AppPreferences(context);
        if (!appPreferences.isUnlocked()) {
            LockService.startLockService(context, "vnnewsolutions.android.widgetswitch");
            Log.d("MainActivity", "showLockerIfNotUnlocked(false)");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Tester", "Nhan receive stop service o widget delay");

        // The RemoteViews built on every broadcast is merged into the widgets at the end, so their
        // click intent stays; unmatched actions change nothing.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_service_on_off);

        if (intent.getAction().equals(toggleAction)) {
            boolean serviceRunning = AppLockService.isServiceRunning(context, AppLockService.class);

            // A tap while the service runs neither stops it nor changes the icon; it only requests
            // the lock screen.
            if (serviceRunning) {
                showLockerIfNotUnlocked(context, false);
            } else {
                views.setImageViewResource(R.id.img_open_app, R.drawable.ic_widget_lock_on);
                // The preference is written directly to the named file that onUpdate reads. commit
                // saves it synchronously, so the stored status is already true when the service
                // starts.
                SharedPreferences settings = context.getSharedPreferences("com.gmsolution.fastapplocker.prefs.default", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(context.getResources().getString(R.string.pref_key_lock_status), true);
                // Commit the edits!
                editor.commit();
                AppLockService.startService(context, AppLockService.class);
                Toast.makeText(context, context.getResources().getString(R.string.application_name)+" "+context.getResources().getString(R.string.service_started), Toast.LENGTH_SHORT).show();
            }
        }

        if (intent.getAction().equals(updateOffAction)) {

            views.setImageViewResource(R.id.img_open_app, R.drawable.ic_widget_lock_off);
        }
        if (intent.getAction().equals(updateOnAction)) {

            views.setImageViewResource(R.id.img_open_app, R.drawable.ic_widget_lock_on);
        }
        // partiallyUpdateAppWidget merges these views into every instance of this widget. Only an
        // icon set above changes, and the click binding from onUpdate is kept.
        ComponentName widget = new ComponentName(context, WidgetStartStopService.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(widget), views);
        // super runs after the custom handling, so a system update broadcast first applies an
        // empty partial update and then reaches onUpdate.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.i("Tester", "wwidget turn on of update");
        // Perform this loop procedure for each App Widget that belongs to this provider
        ComponentName thisWidget = new ComponentName(context, WidgetStartStopService.class);

        // Every instance registered for this provider is redrawn, not only the ids passed in.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_service_on_off);
            SharedPreferences settings = context.getSharedPreferences("com.gmsolution.fastapplocker.prefs.default", Context.MODE_PRIVATE);

            // When the key is missing, the resource default is used, so a fresh install shows the
            // icon that matches pref_def_lock_status.
            boolean enable = settings.getBoolean(context.getResources().getString(R.string.pref_key_lock_status), context.getResources().getBoolean(R.bool.pref_def_lock_status));
            views.setImageViewResource(R.id.img_open_app, enable ? R.drawable.ic_widget_lock_on : R.drawable.ic_widget_lock_off);
            Intent intent = new Intent(context, WidgetStartStopService.class);
            intent.setAction(toggleAction);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            // All instances build the same action with request code 0. The tap handling in
            // onReceive never reads the ids extra and always updates all instances.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            views.setOnClickPendingIntent(R.id.img_open_app, pendingIntent);
            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }
}
