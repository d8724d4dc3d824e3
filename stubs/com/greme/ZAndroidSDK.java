/*
 * Stand-in for a monetisation SDK (com.greme, not served): it does nothing.
 */
package com.greme;

import android.app.Activity;

public class ZAndroidSDK {

    public static void init(Activity activity) {
    }

    public static void onPermissionGranted(Activity activity) {
    }
}
