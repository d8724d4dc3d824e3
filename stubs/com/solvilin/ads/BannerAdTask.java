/*
 * Stand-in for the maker's banner ad task (an ad service that is not served): a task that loads
 * and shows nothing.
 */
package com.solvilin.ads;

import android.content.Context;
import android.os.AsyncTask;

public class BannerAdTask extends AsyncTask<Void, Void, Void> {

    public BannerAdTask(Context context) {
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    public void cancel() {
        cancel(true);
    }
}
