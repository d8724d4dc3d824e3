/*
 * Restarts the lock service after a broadcast, but only if locking is enabled in preferences, the
 * service is not already running, and the app is not currently unlocked. The user-present action
 * is only logged, and every action takes the same path.
 */
package com.solvilin.fastapplocker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.lock.AppLockService;
import com.solvilin.fastapplocker.prefs.AppPreferences;

public class BootCompleteReceiver extends BroadcastReceiver {
    private static final String TAG = "com.sampleco.fastapplocker.receivers.BootCompleteReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
            Log.d(TAG, "user present");
        }
        AppPreferences appPreferences = new AppPreferences(context);
        boolean lockEnabled = appPreferences.getBoolean(R.string.pref_key_lock_status, R.bool.pref_def_lock_status);
        Log.d(TAG, "onReceive call" + intent.getAction() + "  start boolean = " + lockEnabled);

        if (!lockEnabled) {
            return;
        }
        // The running check comes first so no second start request is sent. The unlocked state is
        // read through a fresh AppPreferences instance.
        if (!AppLockService.isServiceRunning(context, AppLockService.class)  ){
            if (!new AppPreferences(context).isUnlocked()) {
                AppLockService.startService(context, AppLockService.class);
            }
        }
    }
}
