package com.solvilin.fastapplocker.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

/**
 * A see-through activity that reads a finger for LockService when the lock covers another app,
 * and answers through local broadcasts.
 */
public class StartFingerprintActivity extends Activity {
    public static final String ACTION_SUCCESS = StartFingerprintActivity.class.getName() + ".action.success";
    public static final String ACTION_FAIL = StartFingerprintActivity.class.getName() + ".action.fail";
    public static final String ACTION_ERROR = StartFingerprintActivity.class.getName() + ".action.error";

    private CancellationSignal cancellationSignal;

    private final FingerprintManagerCompat.AuthenticationCallback callback = new FingerprintManagerCompat.AuthenticationCallback() {
        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            sendResult(ACTION_SUCCESS);
            finish();
        }

        @Override
        public void onAuthenticationFailed() {
            // The sensor keeps listening, so the user may try another finger.
            sendResult(ACTION_FAIL);
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            sendResult(ACTION_ERROR);
            finish();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // A cancelled signal cannot be reused, so each resume gets a fresh one.
        cancellationSignal = new CancellationSignal();
        FingerprintManagerCompat.from(this).authenticate(null, 0, cancellationSignal, callback, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancellationSignal.cancel();
    }

    private void sendResult(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
