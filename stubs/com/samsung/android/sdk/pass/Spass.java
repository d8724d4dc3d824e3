/*
 * Stand-in for the Samsung Pass SDK's Spass (a device SDK that is not served). It behaves as a
 * device without the SDK: initialize always throws, so callers fall back to the platform
 * fingerprint API.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spass {

    public static final int DEVICE_FINGERPRINT = 0;

    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("Samsung Pass SDK is not available on this device");
    }

    public boolean isFeatureEnabled(int feature) {
        return false;
    }
}
