/*
 * Shows a text page under a toolbar, with the title and body taken from two overridable getters
 * that return string resource ids. onCreate reads both getters once, so a subclass changes the
 * content only by overriding them. The up arrow finishes the activity.
 */
package com.solvilin.fastapplocker.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.applock.applockmaster.appsecurity.R;

/**
 * Shows the licences of the libraries the app ships.
 */
public class OpenSourceLicenseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_page);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title comes from the overridable getter, so a subclass's override is already in
        // effect here.
        toolbar.setTitle(getPageTitle());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.txt_page)).setText(getPageText());
    }

    /** The page's title and text; PrivacyPolicyActivity shows its own on the same page. */
    protected int getPageTitle() {
        return R.string.open_source_license_title;
    }

    /**
     * Returns a resource id, not text; setText(int) resolves it, so an override must return a
     * valid string id.
     */
    protected int getPageText() {
        return R.string.open_source_license_text;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
