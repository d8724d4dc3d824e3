package com.solvilin.fastapplocker.ui;

import com.applock.applockmaster.appsecurity.R;

/**
 * Shows what the app stores and what it sends.
 */
public class PrivacyPolicyActivity extends OpenSourceLicenseActivity {

    @Override
    protected int getPageTitle() {
        return R.string.privacy_policy_title;
    }

    @Override
    protected int getPageText() {
        return R.string.privacy_policy_text;
    }
}
