package com.solvilin.fastapplocker.lock;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

/**
 * Watches the app in the foreground through the usage events and the screen turning off, and
 * reports both to the subclass.
 */
public abstract class BaseLockService extends Service {
    private static final long POLL_INTERVAL_MILLIS = 300;
    // How far back the first poll looks for the app already in the foreground.
    private static final long LOOK_BACK_MILLIS = 60000;
    // Service classes between onCreate and onDestroy.
    private static final Set<Class<?>> runningServices = new HashSet<>();
    private Handler monitorHandler;
    private String foregroundPackage;
    // Events up to this time were already handled, so a later poll does not replay them.
    private long lastEventTime = 0;

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            checkForegroundPackage();
            monitorHandler.postDelayed(this, POLL_INTERVAL_MILLIS);
        }
    };

    /**
     * Screen off resets the locks and stops monitoring (see resetLocks); screen on starts it again.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                onScreenOff();
            } else {
                startMonitoring();
            }
        }
    };

    public static boolean isServiceRunning(Context context, Class<?> cls) {
        return runningServices.contains(cls);
    }

    /**
     * Called when the app in the foreground changes; previousPackage is null after resetLocks.
     */
    protected abstract void onPackageChanged(String previousPackage, String newPackage);

    public abstract void unlockPackage(String packageName);

    protected void startMonitoring() {
        monitorHandler.removeCallbacks(pollTask);
        monitorHandler.post(pollTask);
    }

    protected void stopMonitoring() {
        monitorHandler.removeCallbacks(pollTask);
    }

    /**
     * Forgets the app in the foreground, so the next one that comes up counts as a change.
     */
    protected void resetLocks() {
        foregroundPackage = null;
    }

    protected void onScreenOff() {
        resetLocks();
    }

    /**
     * HelperService posts the same notification id and removes it again, which takes this
     * service's notification away while it stays in the foreground.
     */
    protected void hideNotification() {
        HelperService.startHelper(this);
    }

    private void checkForegroundPackage() {
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents usageEvents = usageStatsManager.queryEvents(now - LOOK_BACK_MILLIS, now);
        UsageEvents.Event event = new UsageEvents.Event();
        String newPackage = null;
        while (usageEvents.getNextEvent(event)) {
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED && event.getTimeStamp() > lastEventTime) {
                newPackage = event.getPackageName();
                lastEventTime = event.getTimeStamp();
            }
        }
        if (newPackage != null && !newPackage.equals(foregroundPackage)) {
            String previousPackage = foregroundPackage;
            foregroundPackage = newPackage;
            onPackageChanged(previousPackage, newPackage);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningServices.add(getClass());
        monitorHandler = new Handler();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopMonitoring();
        unregisterReceiver(screenReceiver);
        runningServices.remove(getClass());
    }
}
