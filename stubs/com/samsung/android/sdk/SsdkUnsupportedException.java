/*
 * Stand-in for the Samsung Pass SDK's SsdkUnsupportedException (a device SDK that is not served):
 * the checked exception that Spass.initialize throws on a device without the SDK.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
