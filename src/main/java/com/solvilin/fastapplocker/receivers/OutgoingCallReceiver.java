package com.solvilin.fastapplocker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.ui.MainActivity;

/**
 * The dial-code entrance: dialling the stored code opens the app instead of placing the call.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppPreferences appPreferences = new AppPreferences(context);
        String dialCode = appPreferences.getString(R.string.pref_key_dial_launch_number, R.string.pref_def_dial_launch_number);
        if (!dialCode.equals(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER))) {
            return;
        }
        // A null result data cancels the outgoing call.
        setResultData(null);
        appPreferences.putValue(R.string.pref_key_dial_launch_had_tried, true).apply();
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }
}
