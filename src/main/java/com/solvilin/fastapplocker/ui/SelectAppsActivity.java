/*
 * Builds a sorted list of three fixed entries plus the packages that have a launcher activity,
 * leaving out this app itself. Each row gets a checkbox that reflects lockedPackages, which is
 * read from preferences once at start. Tapping a row toggles the package in that set and in shared
 * preferences, under the package name as key with true as value. It then asks AppLockService to
 * restart if it is running, and redraws the list. The adapter reads apps and lockedPackages
 * straight from the activity, so both are filled before the adapter is attached.
 */
package com.solvilin.fastapplocker.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.icons.IconLoader;
import com.solvilin.fastapplocker.lock.AppLockService;
import com.solvilin.fastapplocker.model.AppInfo;
import com.solvilin.fastapplocker.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the launchable apps and the known pseudo-apps; ticking a row locks that package.
 */
public class SelectAppsActivity extends AppCompatActivity {
    private Context context;
    /**
     * In-memory copy of the locked set; setLocked keeps it in step with preferences, and getView
     * reads only this copy.
     */
    private Set<String> lockedPackages;
    /**
     * Filled once in onCreate and never changed, so list positions stay valid as adapter positions
     * and ids.
     */
    private List<AppInfo> apps;
    private AppListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_apps);
        context = this;
        // AppsFragment reloads its list whenever this screen returns.
        setResult(RESULT_OK);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lockedPackages = AppPreferences.getLockedPackages(context);
        apps = loadApps();
        // Must run after context is assigned, because the adapter's IconLoader field reads context
        // when the adapter is constructed.
        adapter = new AppListAdapter();
        ListView listView = (ListView) findViewById(R.id.select_apps_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes apps directly, matching getItem and getItemId.
                setLocked(apps.get(position).getPackageName());
                // Redraws the rows so the checkbox shows the new state from lockedPackages.
                adapter.notifyDataSetChanged();
            }
        });
    }

    private List<AppInfo> loadApps() {
        List<AppInfo> list = new ArrayList<AppInfo>();
        Set<String> added = new HashSet<String>();
        // Seeding the set with this app's own package makes the launcher loop skip it, so it never
        // gets a row.
        added.add(getPackageName());
        list.add(new AppInfo(getString(R.string.applist_app_sysui), "com.android.systemui", 1));
        list.add(new AppInfo(getString(R.string.applist_app_pkginstaller), "com.android.packageinstaller", 1));
        list.add(new AppInfo(getString(R.string.incomming_call), "vnnewsolutions.android.imcommingcall", 1));
        // Marking these two packages stops a launcher activity in either of them from adding a
        // second row.
        added.add("com.android.systemui");
        added.add("com.android.packageinstaller");

        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
            String pkg = info.activityInfo.packageName;
            // An app with several launcher activities gets one row.
            if (added.add(pkg)) {
                list.add(new AppInfo(info.loadLabel(packageManager).toString(), pkg, 1));
            }
        }
        // Orders the rows by AppInfo's natural ordering, with the fixed entries and the launcher
        // apps mixed together.
        Collections.sort(list);
        return list;
    }

    /**
     * Flips the lock of one package and lets a running service pick up the new set.
     */
    private void setLocked(String pkg) {
        SharedPreferences.Editor editor = AppPreferences.getPreferences(context).edit();
        // remove returns true only if the package was locked, so this one call decides the
        // direction: a locked package has its key removed, an unlocked one gets true stored.
        if (lockedPackages.remove(pkg)) {
            editor.remove(pkg);
        } else {
            lockedPackages.add(pkg);
            editor.putBoolean(pkg, true);
        }
        // The change is written before the service restart, so a restarted service reads the new
        // set.
        AppPreferences.commitEditor(editor);
        AppLockService.restartIfRunning(context);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class AppListAdapter extends BaseAdapter {
        /**
         * One IconLoader serves every row for the adapter's lifetime and is built on the
         * application context.
         */
        private final IconLoader iconLoader = new IconLoader(context.getApplicationContext());

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, because the list does not change after loading.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, and each field below is set again so it keeps no
            // label, icon or check from another package.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.select_apps_item, parent, false);
            }
            AppInfo app = apps.get(position);
            String pkg = app.getPackageName();
            ((TextView) convertView.findViewById(R.id.select_apps_label)).setText(app.getLabel());
            iconLoader.loadIcon(pkg, (ImageView) convertView.findViewById(R.id.select_apps_icon));
            ((CheckBox) convertView.findViewById(R.id.select_apps_check)).setChecked(lockedPackages.contains(pkg));
            return convertView;
        }
    }
}
