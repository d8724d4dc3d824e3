/*
 * Stand-in for the Samsung Pass SDK's SpassFingerprint (a device SDK that is not served). A device
 * without the SDK has no registered finger and never identifies one.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();

        void onCompleted();
    }

    public interface RegisterListener {
        void onFinished();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return false;
    }

    public void startIdentify(IdentifyListener listener) {
    }

    public void cancelIdentify() {
    }

    public void registerFinger(Context context, RegisterListener listener) {
    }
}
