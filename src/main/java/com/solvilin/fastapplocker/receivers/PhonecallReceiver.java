/*
 * Reacts to phone state broadcasts for a fixed key in the locked packages list. A ringing state
 * starts the lock screen for that key, and every other state requests the hide action for it.
 * Nothing happens unless locking is enabled and the key is in the locked list.
 */
package com.solvilin.fastapplocker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.lock.LockService;
import com.solvilin.fastapplocker.prefs.AppPreferences;

public class PhonecallReceiver extends BroadcastReceiver {

    private static final String TAG = "com.sampleco.fastapplocker.receivers.PhonecallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        AppPreferences appPreferences = new AppPreferences(context);
        if (!appPreferences.getBoolean(R.string.pref_key_lock_status, R.bool.pref_def_lock_status)) {
            return;
        }
        if (!AppPreferences.getLockedPackages(context).contains("vnnewsolutions.android.imcommingcall")) {
            return;
        }
        String phoneState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
        // The state string is mapped to a TelephonyManager constant that is only logged; an
        // unrecognised string falls back to CALL_STATE_IDLE.
        int state = phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE) ? TelephonyManager.CALL_STATE_IDLE :
                phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) ? TelephonyManager.CALL_STATE_OFFHOOK :
                        phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING) ? TelephonyManager.CALL_STATE_RINGING : TelephonyManager.CALL_STATE_IDLE;

        Log.d(TAG, "state = " + state);
        // Only RINGING shows the lock. IDLE, OFFHOOK and any other string all reach
        // startHideAction, so answering or ending a call triggers the hide request.
        if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            LockService.startLockService(context, "vnnewsolutions.android.imcommingcall");
            return;
        }
        LockService.startHideAction(context, "vnnewsolutions.android.imcommingcall");
    }
}
