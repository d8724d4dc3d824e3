/*
 * Stand-in for the maker's ad helper (an ad service that is not served): it loads and shows no
 * ads, so the screens that use it run without one.
 */
package com.solvilin.ads;

import android.content.Context;

public class AdHelper {

    public AdHelper(Context context) {
    }

    public void load() {
    }

    public void show() {
    }

    public void onHideIconOpened() {
    }

    public void destroy() {
    }
}
