/*
 * Builds the app locker's "More" screen and routes each tap on its rows, texts and button to an
 * external app, an in-app screen or a dialog. onCreateView inflates the layout, keeps the host
 * activity as context, and makes this fragment the single listener for all nine clickable views.
 * It also hides the button when SystemUtils.isSignatureValid returns true. onClick switches on the
 * tapped view's id. Cases that build an intent and break share the final launch, while cases that
 * return either start something themselves or do nothing. Each startActivityForResult call uses
 * request code 500, and onActivityResult only logs.
 */
package com.solvilin.fastapplocker.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.dialog.ChangeLogDialog;
import com.solvilin.fastapplocker.prefs.SystemUtils;

public class MoreFragment extends Fragment implements View.OnClickListener {

    private TextView versionText;
    private RelativeLayout updateAppVersionLayout;
    private RelativeLayout emailLayout;
    private RelativeLayout facebookLayout;
    private RelativeLayout rateLayout;
    private RelativeLayout localizationLayout;
    private RelativeLayout changeLogLayout;
    /**
     * Host activity captured in onCreateView. onClick reads it for the change log dialog and the
     * in-app activity intents, so it is null until the view has been created.
     */
    private Context context;
    private TextView openSourceText;
    private TextView privacyPolicyText;
    private Button removeAdsButton;

    // newInstance constructor for creating fragment with arguments
    public static MoreFragment newInstance(int page, String title) {
        // Page and title go into the arguments bundle under "someInt" and "someTitle", which the
        // framework keeps when it recreates the fragment.
        MoreFragment fragment = new MoreFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from startActivityForResult calls made on the fragment itself arrive here.
        // The update and rate cases launch through the activity, so their results go to the
        // activity instead.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("MoreFragment", "onActivityResult");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        context = getActivity();
        getActivity().setTitle("More");
        versionText = view.findViewById(R.id.tv_version_name);
        versionText.setText("V 4.1.0");

        updateAppVersionLayout = view.findViewById(R.id.layout_update_app_version);
        updateAppVersionLayout.setOnClickListener(this);

        emailLayout = view.findViewById(R.id.layout_email);
        emailLayout.setOnClickListener(this);

        facebookLayout = view.findViewById(R.id.layout_facebook);
        facebookLayout.setOnClickListener(this);

        rateLayout = view.findViewById(R.id.layout_rate);
        rateLayout.setOnClickListener(this);

        localizationLayout = view.findViewById(R.id.layout_localization);
        localizationLayout.setOnClickListener(this);

        changeLogLayout = (RelativeLayout) view.findViewById(R.id.layout_change_log);
        changeLogLayout.setOnClickListener(this);

        openSourceText = (TextView) view.findViewById(R.id.txt_open_source);
        openSourceText.setOnClickListener(this);

        privacyPolicyText = (TextView) view.findViewById(R.id.txt_privacy_policy);
        privacyPolicyText.setOnClickListener(this);

        removeAdsButton = (Button) view.findViewById(R.id.btn_remove_ads);
        removeAdsButton.setOnClickListener(this);

        // INVISIBLE rather than GONE keeps the button's space in the layout, so the surrounding
        // views do not shift.
        if (SystemUtils.isSignatureValid(getActivity())) {
            removeAdsButton.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        Intent i;
        switch (view.getId()) {
            case R.id.layout_update_app_version:
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + getString(R.string.package_applock_master)));
                // queryIntentActivities checks that some installed app handles the market URI.
                // With no match the tap does nothing instead of throwing
                // ActivityNotFoundException.
                if (getActivity().getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() >= 1) {
                    getActivity().startActivityForResult(i, 500);
                }
                return;
            case R.id.layout_email:
                i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.application_email)});
                i.putExtra(Intent.EXTRA_SUBJECT, "");
                i.putExtra(Intent.EXTRA_TEXT, "");
                i.setType("message/rfc822");
                // The chooser lets the user pick a mail client. The chooser intent, not the
                // original, is what break hands to the shared launch.
                i = Intent.createChooser(i, "Choose an Email client :");
                break;
            case R.id.layout_facebook:
                // This web page is launched directly from the fragment, with no resolver check
                // unlike the market cases.
                startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sampleapppage")), 500);
                return;
            case R.id.layout_rate:
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
                if (getActivity().getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() >= 1) {
                    getActivity().startActivityForResult(i, 500);
                    // Runs only when a market app matched, right after the store launch is
                    // requested.
                    SystemUtils.showTimedOverlay(getActivity());
                }
                return;
            case R.id.layout_localization:
                i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.application_email)});
                i.putExtra(Intent.EXTRA_SUBJECT, "I want to contribute to localization");
                i.putExtra(Intent.EXTRA_TEXT, "Thank for your support.\n" +
                        "Please let me know: \n" +
                        " - Which language can you translate to?\n\n" +
                        "\n" +
                        "Do you want to translate to a new language (1) or an old one(2)?\n\n" +
                        "\n" +
                        "We will reply to you soon");
                i.setType("message/rfc822");
                // As with the email row, the chooser wraps the prefilled localization message
                // before the shared launch.
                i = Intent.createChooser(i, "Choose an Email client :");
                break;
            case R.id.layout_change_log:
                ChangeLogDialog changeLogDialog = new ChangeLogDialog(context);
                // The dialog is shown in place, so no intent is built and the method returns
                // before the shared launch.
                changeLogDialog.show(true);
                return;
            case R.id.txt_open_source:
                // Explicit intents to this app's own activities need no resolver check before
                // launching.
                i = new Intent(context, OpenSourceLicenseActivity.class);
                break;
            case R.id.txt_privacy_policy:
                i = new Intent(context, PrivacyPolicyActivity.class);
                break;
            case R.id.btn_remove_ads:
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + getResources().getString(R.string.package_pro_key)));
                // Only open the store page when a market app can handle it
                if (getActivity().getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() >= 1) {
                    // break reaches the shared launch at the end. Falling out of the if instead
                    // returns and skips it.
                    break;
                }
                return;
            default:
                return;
        }
        // Reached only by cases that break, each having set i. Every case that returns, including
        // default for unknown ids, never gets here.
        startActivityForResult(i, 500);
    }

}
