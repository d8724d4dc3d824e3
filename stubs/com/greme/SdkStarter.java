/*
 * Stand-in for a monetisation SDK's starter (com.greme, not served): it does nothing.
 */
package com.greme;

import android.app.Activity;

public class SdkStarter {

    public static void attach(Activity activity) {
    }

    public static void prepare(Activity activity) {
    }
}
