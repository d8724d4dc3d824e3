/*
 * Guides the user to the usage-access settings screen. The button opens the system settings, shows
 * the overlay from SystemUtils on top of them, and closes this guide. The checkbox writes a
 * preference flag each time it changes. The toolbar's up arrow only finishes the activity.
 */
package com.solvilin.fastapplocker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.prefs.SystemUtils;

/**
 * Explains why usage access is needed and opens its system settings with the focus overlay on top.
 */
public class GuideUsageStatsInAppLockActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_usage_stats);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.btn_open_usage_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings screen is started first and the overlay shown after it, so the
                // overlay sits above that screen and not above this guide.
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                SystemUtils.showFocusOverlay(GuideUsageStatsInAppLockActivity.this);
                // Finishing takes the guide off the back stack, so leaving the settings screen
                // does not bring it back.
                finish();
            }
        });

        // SystemUtils.requestUsageAccess stops opening this guide once the box is ticked.
        ((CheckBox) findViewById(R.id.chk_usage_guide_disabled)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each change is stored as given, so unticking writes false and lets the guide be
                // opened again.
                new AppPreferences(GuideUsageStatsInAppLockActivity.this)
                        .putValue(R.string.pref_key_usage_guide_disabled, isChecked).apply();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the page instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
