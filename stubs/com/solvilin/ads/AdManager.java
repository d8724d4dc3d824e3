/*
 * Stand-in for the maker's lock-screen ad manager (an ad service that is not served): it puts
 * nothing into the ad container it is given.
 */
package com.solvilin.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdManager {

    public AdManager(Context context, LinearLayout container) {
    }

    public void load() {
    }

    public void show() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
