/*
 * Uses the moment the accessibility service connects as a trigger to start the lock service when
 * locking is enabled in preferences; accessibility events and interrupts are ignored.
 */
package com.solvilin.fastapplocker.receivers;

import android.accessibilityservice.AccessibilityService;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.lock.AppLockService;
import com.solvilin.fastapplocker.prefs.AppPreferences;

public class BootSpeedUpAccessibilityService extends AccessibilityService {
    private String cachedText = null;
    private String facebookViewComponent = "com.facebook.orca/android.view.ViewGroup";

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {

    }

    @Override
    public void onInterrupt() {

    }

    @Override
    protected void onServiceConnected() {
        // Unlike BootCompleteReceiver, this path starts the service without first checking whether
        // it is already running or whether the app is unlocked.
        if (new AppPreferences(getApplicationContext()).getBoolean(R.string.pref_key_lock_status, R.bool.pref_def_lock_status)) {
            Log.d("BootCompleteReceiver", "Starting service");
            AppLockService.startService(getApplicationContext(), AppLockService.class);
        }
        super.onServiceConnected();
    }
}
