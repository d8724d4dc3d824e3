/*
 * A foreground service that records, for each protected package, whether entering it must show the
 * lock screen, and relocks packages after a set delay or when the screen turns off. Package
 * switches arrive through onPackageChanged. The package that was left gets a relock scheduled and
 * its lock UI hidden. The package entered either shows the lock or a hint toast, and any relock
 * pending for it is cancelled. lockedPackages, pendingLocks and handler are rebuilt by initialize
 * on create and on each restart intent, and stay null when no password is set. The static helpers
 * send start, restart and stop actions, and onDestroy restarts the service unless a stop action
 * came first.
 */
package com.solvilin.fastapplocker.lock;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.prefs.SystemUtils;

import java.util.HashMap;
import java.util.Map;

public class AppLockService extends BaseLockService {
    /**
     * A value of 0 relocks a package as soon as it is left, and 86400000 (one day) marks
     * screen-off mode, where onScreenOff relocks everything. Any other value is the relock delay,
     * so a 30 second preference gives 30000.
     */
    private long delayMillis;
    private Handler handler;
    /**
     * Starts false and becomes true only after a successful initialize, so a screen-off before
     * that locks nothing.
     */
    private boolean lockAllEnabled;
    /**
     * Keyed by protected package: true means entering it shows the lock, and false means it was
     * unlocked and opens freely until relocked. lockPackage and unlockPackage only change keys
     * that initialize loaded and never add new ones.
     */
    private Map<String, Boolean> lockedPackages;
    /**
     * Relock runnables still posted on handler, one per package that was left, removed when that
     * package is entered again.
     */
    private Map<String, Runnable> pendingLocks;
    private boolean showLockModeHint;
    /**
     * In screen-off mode, leaving one unlocked app unlocks every protected app.
     */
    private boolean unlockAllOnce;
    private boolean showNotification = false;
    /**
     * Set only by the stop action; onDestroy restarts the service while this is false and clears
     * it afterwards.
     */
    private boolean allowDestroy = false;

    /**
     * Returned by onBind, so a client in the same process can reach the service and call
     * unlockPackage directly.
     */
    public class LocalBinder extends Binder {
        public AppLockService getService() {
            return AppLockService.this;
        }
    }

    /**
     * Sends the restart action, which makes onStartCommand run initialize again and reload the
     * preferences; nothing happens when the service is not running.
     */
    public static void restartIfRunning(Context context) {
        if (isServiceRunning(context, AppLockService.class)) {
            Intent intent = new Intent(context, AppLockService.class);
            intent.setAction("com.gmsolution.fastapplocker.intent.action.restart_lock_service");
            ContextCompat.startForegroundService(context, intent);
        }
    }

    public static void startService(Context context, Class<? extends BaseLockService> cls) {
        Intent intent = new Intent(context, cls);
        intent.setAction("com.gmsolution.fastapplocker.intent.action.start_lock_service");
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Like restartIfRunning, but starts a new service with the start action when none is running.
     */
    public static void ensureRunning(Context context) {
        if (isServiceRunning(context, AppLockService.class)) {
            Intent intent = new Intent(context, AppLockService.class);
            intent.setAction("com.gmsolution.fastapplocker.intent.action.restart_lock_service");
            ContextCompat.startForegroundService(context, intent);
            return;
        }
        startService(context, AppLockService.class);
    }

    /**
     * The stop request is sent as a start command so that onStartCommand can set allowDestroy
     * before stopSelf; without it onDestroy would start the service again.
     */
    public static void stopService(Context context, Class<? extends BaseLockService> cls) {
        Intent intent = new Intent(context, cls);
        intent.setAction("com.gmsolution.fastapplocker.intent.action.stop_lock_service");
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Without overlay permission the lock opens as an activity in a new, cleared task, except for
     * the system UI package, which always goes to LockService. With the permission, LockService
     * shows it. Both paths carry the package and the current time.
     */
    private void showLockScreen(String packageName) {
        if (!SystemUtils.canDrawOverlays(this) && !"com.android.systemui".equals(packageName)) {
            Intent intent = new Intent(this, LockServiceActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(LockService.EXTRA_TARGET_PACKAGE, packageName);
            intent.putExtra(LockService.EXTRA_TIME, System.currentTimeMillis());
            startActivity(intent);
            return;
        }
        Intent createLockIntent = LockService.newIntent(this, packageName);
        createLockIntent.putExtra(LockService.EXTRA_TARGET_PACKAGE, packageName);
        createLockIntent.putExtra(LockService.EXTRA_TIME, System.currentTimeMillis());
        ContextCompat.startForegroundService(this, createLockIntent);
    }

    private void checkLockedPackage(String newPackage, String previousPackage) {
        if (this.lockedPackages != null && this.lockedPackages.containsKey(newPackage)) {
            handlePackageEvent(newPackage, previousPackage);
        }
    }

    private void scheduleLock(String packageName) {
        // Throws if packageName is not a key of lockedPackages; callers check containsKey first. An
        // already locked package needs nothing scheduled.
        if (this.lockedPackages.get(packageName)) {
            return;
        }
        if (this.delayMillis != 0) {
            // In screen-off mode with unlockAllOnce, leaving an unlocked app unlocks all of them
            // instead, so every protected app stays open until onScreenOff relocks them.
            if (this.delayMillis == 86400000 && this.unlockAllOnce) {
                unlockAll();
                return;
            }
            // The relock runs after the delay unless the package is entered first: with 30000 ms,
            // coming back after 10 s cancels it in handlePackageEvent.
            ScheduledLock scheduledLock = new ScheduledLock(packageName);
            this.handler.postDelayed(scheduledLock, this.delayMillis);
            this.pendingLocks.put(packageName, scheduledLock);
            return;
        }
        // With no delay the package is marked locked at once.
        lockPackage(packageName);
    }

    private void handlePackageEvent(String newPackage, String previousPackage) {
        // Throws if newPackage is not a key of lockedPackages; checkLockedPackage guards this.
        if (this.lockedPackages.get(newPackage)) {
            showLockScreen(newPackage);
        } else {
            showDelayToast();
        }
        // Entering a package always drops its pending relock, so an app in use is not relocked
        // under the user; a new relock is scheduled when it is left.
        cancelScheduledLock(newPackage);
    }

    private void cancelScheduledLock(String packageName) {
        if (this.pendingLocks != null && this.pendingLocks.containsKey(packageName)) {
            this.handler.removeCallbacks(this.pendingLocks.get(packageName));
            this.pendingLocks.remove(packageName);
        }
    }

    /**
     * Only a protected package that was left gets a relock and a hide request.
     */
    private void lockIfKnown(String previousPackage, String newPackage) {
        if (this.lockedPackages != null && this.lockedPackages.containsKey(previousPackage)) {
            lockAndNotify(previousPackage, newPackage);
        }
    }

    private void lockPackage(String packageName) {
        if (this.lockedPackages != null && this.lockedPackages.containsKey(packageName)) {
            this.lockedPackages.put(packageName, true);
        }
    }

    private void lockAndNotify(String previousPackage, String newPackage) {
        scheduleLock(previousPackage);
        // The lock shown for the package that was left is hidden, unless the other package is
        // protected as well; that package is handled by checkLockedPackage instead.
        if (this.lockedPackages != null && this.lockedPackages.containsKey(newPackage)) {
            return;
        }
        sendLockIntent(previousPackage, newPackage);
    }

    /**
     * Asks LockService to hide the lock shown for previousPackage, naming the package being
     * opened.
     */
    private void sendLockIntent(String previousPackage, String newPackage) {
        Intent createLockIntent = LockService.newIntent(this, previousPackage);
        createLockIntent.setAction(LockService.ACTION_HIDE);
        createLockIntent.putExtra(LockService.EXTRA_TIME, System.currentTimeMillis());
        createLockIntent.putExtra(LockService.EXTRA_TARGET_PACKAGE, previousPackage);
        createLockIntent.putExtra(LockService.EXTRA_TARGET_PACKAGE_OPEN, newPackage);
        ContextCompat.startForegroundService(this, createLockIntent);
    }

    /**
     * Returns true once the service is in the foreground, the maps hold every stored package as
     * locked, and monitoring has started. onCreate and onStartCommand ignore the result.
     */
    private boolean initialize() {
        Log.d("AppLockService", "init");
        // With no password set the service enters and leaves foreground and returns false, leaving
        // the maps and handler unset, which is why other methods check lockedPackages for null.
        if (new AppPreferences(this).isPasswordEmpty()) {
            Log.w("AppLockService", "Not starting service, current password empty");
            startForeground(84235978, HelperService.createNotification(this));
            stopForeground(true);
            return false;
        }
        // A restart drops the relocks still pending from before, as it locks every package anew.
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        this.handler = new Handler();
        this.pendingLocks = new HashMap<>();
        this.lockedPackages = new HashMap<>();
        // Every package starts locked, so a restart also drops unlocks granted before it.
        for (String packageName : AppPreferences.getLockedPackages(this)) {
            this.lockedPackages.put(packageName, true);
        }
        AppPreferences appPreferences = new AppPreferences(this);
        // The stored preference is in seconds.
        int delaySeconds = appPreferences.getIntPref(R.string.pref_key_delay_time, R.string.pref_values_delay_lock_time_immediately);
        this.delayMillis = delaySeconds * 1000;
        // A negative delay means the apps are locked again only when the screen turns off.
        if (delaySeconds < 0) {
            this.delayMillis = 86400000L;
        }
        this.lockAllEnabled = true;
        this.showLockModeHint = appPreferences.getBoolean(R.string.pref_key_display_lock_mode_hint, R.bool.pref_def_display_lock_mode_hint);
        this.unlockAllOnce = appPreferences.getBoolean(R.string.pref_key_enter_password_once_to_unlock_all, R.bool.pref_def_enter_password_once_to_unlock_all);
        this.showNotification = appPreferences.getBoolean(R.string.pref_key_show_notification, R.bool.pref_def_show_notification);
        // Foreground is always entered first; the notification is hidden afterwards only when the
        // show-notification setting is off.
        startForeground(84235978, HelperService.createNotification(this));
        if (!this.showNotification) {
            hideNotification();
        }
        // Tells receivers of the start/stop category that the service started; onDestroy sends the
        // matching stopped broadcast.
        Intent intent = new Intent("com.gmsolution.fastapplocker.intent.action.service_started");
        intent.addCategory("com.gmsolution.fastapplocker.intent.category.service_start_stop_event");
        sendBroadcast(intent);
        startMonitoring();
        return true;
    }

    private void unlockAll() {
        for (Map.Entry<String, Boolean> entry : this.lockedPackages.entrySet()) {
            entry.setValue(false);
        }
    }

    private void lockAll() {
        for (Map.Entry<String, Boolean> entry : this.lockedPackages.entrySet()) {
            entry.setValue(true);
        }
    }

    /**
     * Nothing is shown when locking is immediate or the hint setting is off.
     */
    private void showDelayToast() {
        if (this.delayMillis == 0 || !this.showLockModeHint) {
            return;
        }
        // Any delay other than the one-day mark uses the delay message. The one-day mark picks a
        // screen-off message, the all-apps version when unlockAllOnce is on.
        String message = this.delayMillis != 86400000 ? getResources().getString(R.string.app_will_be_locked_after_delay_time) : !this.unlockAllOnce ? getResources().getString(R.string.app_will_be_locked_at_device_screen_off) : getResources().getString(R.string.all_apps_will_be_locked_at_device_screen_off);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setBackgroundResource(R.drawable.bg_toast_lock_hint);
        TextView textView = new TextView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.toast_customize_padding);
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
        textView.setTextSize(15.0f);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setLayoutParams(layoutParams);
        textView.setText(message);
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.ic_notification_lock);
        linearLayout.addView(imageView);
        linearLayout.addView(textView);
        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(linearLayout);
        // At the top, 50 px down.
        toast.setGravity(Gravity.TOP, 0, 50);
        toast.show();
    }

    @Override
    protected void resetLocks() {
        // Monitoring stops before the base class resets.
        stopMonitoring();
        super.resetLocks();
    }

    /**
     * Marks a protected package as unlocked; unknown packages, and a service whose initialize
     * stopped early, are ignored.
     */
    public void unlockPackage(String packageName) {
        if (this.lockedPackages != null && this.lockedPackages.containsKey(packageName)) {
            this.lockedPackages.put(packageName, false);
        }
    }

    @Override
    protected void onPackageChanged(String previousPackage, String newPackage) {
        // The package left is handled before the one entered. For a switch from A to B with both
        // protected, A gets its relock scheduled but no hide request, then B shows the lock or the
        // toast and its pending relock is cancelled.
        lockIfKnown(previousPackage, newPackage);
        checkLockedPackage(newPackage, previousPackage);
    }

    @Override
    protected void onScreenOff() {
        super.onScreenOff();
        // Locks all protected packages, whatever the delay setting.
        if (this.lockAllEnabled) {
            lockAll();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
    }

    @Override
    public void onDestroy() {
        // Unless a stop action set allowDestroy, the service starts itself again; otherwise it
        // announces that it stopped.
        super.onDestroy();
        Log.e("AppLockService", "onDestroy() mAllowDestroy" + this.allowDestroy);
        if (!this.allowDestroy) {
            startService(this, AppLockService.class);
        } else {
            Intent intent = new Intent("com.gmsolution.fastapplocker.intent.action.service_stopped");
            intent.addCategory("com.gmsolution.fastapplocker.intent.category.service_start_stop_event");
            sendBroadcast(intent);
        }
        this.allowDestroy = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base class result is returned for every action.
        int result = super.onStartCommand(intent, flags, startId);
        if (intent != null && "com.gmsolution.fastapplocker.intent.action.restart_lock_service".equals(intent.getAction())) {
            initialize();
        } else {
            // The start action needs nothing more, because onCreate already ran initialize.
            if (intent != null && "com.gmsolution.fastapplocker.intent.action.start_lock_service".equals(intent.getAction())) {
                return result;
            }
            if (intent != null && "com.gmsolution.fastapplocker.intent.action.stop_lock_service".equals(intent.getAction())) {
                this.allowDestroy = true;
                stopForeground(true);
                stopSelf();
            }
        }
        return result;
    }

    /**
     * Posted by scheduleLock; when it runs it only marks the package locked and leaves its
     * pendingLocks entry in place.
     */
    private class ScheduledLock implements Runnable {
        private final String packageName;

        public ScheduledLock(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public void run() {
            AppLockService.this.lockPackage(this.packageName);
        }
    }
}
