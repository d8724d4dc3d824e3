/*
 * Hosts two child tabs, a lock-style picker and the settings screen, in a FragmentTabHost that
 * shows the chosen fragment inside the realtabcontent container of this fragment's layout. Tabs
 * are added in order, so index 0 is the password tab and is selected at start. Each tab indicator
 * gets the same background selector and text colour list, so the selected look comes from those
 * selector resources, and the styling is applied again on each tab change.
 */
package com.solvilin.fastapplocker.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.applock.applockmaster.appsecurity.R;

public class MainTabsFragment extends Fragment {

    private FragmentTabHost tabHost;
    private Context context;

    // newInstance constructor for creating fragment with arguments
    public static MainTabsFragment newInstance(int page, String title) {
        MainTabsFragment fragment = new MainTabsFragment();
        Bundle args = new Bundle();
        // The page and title go into the argument Bundle, which the system keeps when it recreates
        // the fragment.
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragment.setArguments(args);
        return fragment;
    }

    private void styleTab(View tabView) {
        tabView.setBackgroundResource(R.drawable.tab_sub_main_indicator_selector);
        // Indicators built from a plain label use the framework's title id for their text, which
        // is why android.R.id.title is looked up.
        TextView textView = (TextView) tabView.findViewById(android.R.id.title);
        textView.setTextColor(getResources()
                .getColorStateList(R.color.tab_text_sub_main_selector));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main_tabs, container, false);
        context = container.getContext();

        tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        // The child fragment manager ties the tab fragments to this fragment's lifecycle; setup
        // has to come before addTab, because the tabs need the context and container it supplies.
        tabHost.setup(getActivity(), getChildFragmentManager(),
                R.id.realtabcontent);
        tabHost.addTab(tabHost.newTabSpec("Password").setIndicator(
                getResources().getString(R.string.pref_list_lock_type_password)),
                PasswordFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("Settings").setIndicator(
                getResources().getString(R.string.nav_settings)),
                SettingsFragment.class, null);
        tabHost.setCurrentTab(0);

        // Styling runs after all tabs are added, because the tab widget only has children for tabs
        // that already exist.
        for (int index = 0; index < tabHost.getTabWidget().getChildCount(); index++) {
            styleTab(tabHost.getTabWidget().getChildAt(index));
        }

        // On each switch every indicator is given the same selector resources again.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                for (int index = 0; index < tabHost.getTabWidget().getChildCount(); index++) {
                    styleTab(tabHost.getTabWidget().getChildAt(index));
                }
                styleTab(tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()));
            }
        });

        return view;
    }
}
