package com.solvilin.fastapplocker.icons;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Loads app icons off the main thread into image views.
 */
public class IconLoader {
    private final Context context;

    public IconLoader(Context context) {
        this.context = context;
    }

    /**
     * The view is tagged with the package, so a view reused for another package meanwhile keeps
     * the newer icon. A package that is not installed gets the default icon.
     */
    public void loadIcon(final String packageName, final ImageView imageView) {
        imageView.setTag(packageName);
        imageView.setImageDrawable(null);
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                PackageManager packageManager = context.getPackageManager();
                try {
                    return packageManager.getApplicationIcon(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    return packageManager.getDefaultActivityIcon();
                }
            }

            @Override
            protected void onPostExecute(Drawable icon) {
                if (packageName.equals(imageView.getTag())) {
                    imageView.setImageDrawable(icon);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
