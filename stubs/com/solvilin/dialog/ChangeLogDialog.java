/*
 * Stand-in for the maker's change-log dialog (a library that is not served): shows the versions
 * and changes from the app's resources (values/changelog.xml) in a dialog, newest first.
 */
package com.solvilin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;

import com.applock.applockmaster.appsecurity.R;

public class ChangeLogDialog {

    private final Context context;

    public ChangeLogDialog(Context context) {
        this.context = context;
    }

    // full: every version; otherwise the newest one only.
    public void show(boolean full) {
        Resources res = context.getResources();
        String[] versions = res.getStringArray(R.array.changelog_versions);
        String[] changes = res.getStringArray(R.array.changelog_changes);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < (full ? versions.length : 1); i++) {
            text.append(versions[i]).append('\n').append(changes[i]).append("\n\n");
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.changelog_title)
                .setMessage(text.toString().trim())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
