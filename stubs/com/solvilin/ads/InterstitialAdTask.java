/*
 * Stand-in for the maker's interstitial ad task (an ad service that is not served): a task that
 * loads and shows nothing.
 */
package com.solvilin.ads;

import android.content.Context;
import android.os.AsyncTask;

import com.solvilin.storage.AdPreferences;

public class InterstitialAdTask extends AsyncTask<Void, Void, Void> {

    public InterstitialAdTask(Context context, AdPreferences preferences) {
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    public void cancel() {
        cancel(true);
    }
}
