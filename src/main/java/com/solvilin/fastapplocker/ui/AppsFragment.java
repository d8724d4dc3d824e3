/*
 * Lists the apps whose package names are stored as locked, one sorted row each. It lets the user
 * add apps through SelectAppsActivity or unprotect them from a per-row popup menu. onCreateView
 * reads the locked set from AppPreferences and hands it to the inner AppsAdapter. onActivityResult
 * reloads that set after any returning activity. Every change to the list size goes through
 * updateLayoutVisibility, which switches between the empty-state prompt and the add button with
 * its rate banner. The rate flow marks the app as rated only if the store visit lasted longer than
 * seven seconds.
 */
package com.solvilin.fastapplocker.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.ads.AdHelper;
import com.solvilin.storage.AdPreferences;
import com.solvilin.fastapplocker.model.AppInfo;
import com.solvilin.fastapplocker.icons.IconLoader;
import com.solvilin.fastapplocker.lock.AppLockService;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.prefs.SystemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A simple {@link Fragment} subclass. Use the
 * {@link AppsFragment#newInstance} factory method to create an instance of this
 * fragment.
 * 
 */
public class AppsFragment extends Fragment
{

    private PackageManager packageManager;
    private SharedPreferences.Editor prefsEditor;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private AppsAdapter adapter;
    /**
     * Package names read from AppPreferences in onCreateView and again on every activity result;
     * its size drives updateLayoutVisibility.
     */
    private Set<String> lockedPackages;

    /**
     * Prompt shown only while no app is locked; its button opens the same picker as the add
     * button.
     */
    private RelativeLayout starLockerLayout;
    private LinearLayout addButtonLayout;
    private Button startLockerButton;

    private LinearLayout rateLayout;
    private TextView rateButton, notNowButton;
    private AdPreferences prefs;
    /**
     * Wall-clock milliseconds at which the store page was opened; onActivityResult compares it
     * with the return time for request code 777.
     */
    public long rateClickTime;
    /**
     * Created and loaded in onCreateView, shown each time the picker opens, and destroyed and
     * nulled in onDestroy.
     */
    private AdHelper adHelper;

    public AppsFragment()
    {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     * 
     * @return A new instance of fragment AppsFragment.
     */
    public static AppsFragment newInstance(int page, String title)
    {
        AppsFragment fragment = new AppsFragment();
        Bundle args = new Bundle();
        // Nothing in this class reads these two arguments back.
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragment.setArguments(args);
        return fragment;
    }

    private void openAppPicker() {
    	Intent intent = new Intent(getActivity(), SelectAppsActivity.class);
    	// Request code 500 brings control back to onActivityResult, which reloads the list for any
    	// request code.
    	startActivityForResult(intent, 500);
    	if (adHelper != null) {
    		adHelper.show();
    	}
    }
    
    /**
     * Example: a count of 0 shows only the start-locker prompt. A count of 3 shows the add button,
     * plus the rate banner while "main_rated" is false.
     */
    private void updateLayoutVisibility(int listCount){
    	if (listCount == 0) {
    		starLockerLayout.setVisibility(View.VISIBLE);
    		addButtonLayout.setVisibility(View.GONE);
    		rateLayout.setVisibility(View.GONE);
    	} else {
    		starLockerLayout.setVisibility(View.GONE);
    		addButtonLayout.setVisibility(View.VISIBLE);
    		// Reads prefs, so this method must not run before onCreateView has created it.
    		if (!prefs.getBoolean("main_rated")) {
                rateLayout.setVisibility(View.VISIBLE);
            } else {
                rateLayout.setVisibility(View.GONE);
            }
    	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	Log.v("AppsFragment", "onActivityResult");
    	// The picker may have added or removed packages, so the set and the adapter are rebuilt
    	// here whatever the request code.
    	lockedPackages = AppPreferences.getLockedPackages(getActivity());
    	adapter.loadApps(new ArrayList<String>(lockedPackages));
    	adapter.notifyDataSetChanged();
    	
    	// This runs before the 777 branch below, so a "main_rated" flag stored there hides the
    	// banner only on the next call.
    	updateLayoutVisibility(lockedPackages.size());
    	
    	if (requestCode == 777) {
    		// Example: store opened at time t and returned at t+9000 ms, then "main_rated" is
    		// stored; returned at t+5000 ms, then only the toast is shown.
    		if ((System.currentTimeMillis() - rateClickTime) > 7000L) {
    			prefs.putBoolean("main_rated", true);
    		} else {
    			Toast.makeText(getActivity(), R.string.please_take_a_moment_to_rate_this_app, Toast.LENGTH_SHORT).show();
    		}
    	}
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_applist, container,
                false);

        // prefs must exist before updateLayoutVisibility runs at the end of this method.
        prefsEditor = AppPreferences.getPreferences(getActivity()).edit();
        prefs = new AdPreferences(getActivity());

        packageManager = getActivity().getPackageManager();
        lockedPackages = AppPreferences.getLockedPackages(getActivity());

        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        
        starLockerLayout = (RelativeLayout) view.findViewById(R.id.layout_star_locker);
        startLockerButton = (Button) view.findViewById(R.id.btn_Start_Locker);
        startLockerButton.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				openAppPicker();
			}
		});
        
        rateLayout = (LinearLayout) view.findViewById(R.id.layout_rate);
        rateButton = (TextView) view.findViewById(R.id.btn_rate);
        rateButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
            	// Once the stored "press_rate_button" value exceeds 5, a tap marks the app as
            	// rated and hides the banner before the store is opened.
            	if (prefs.getLong("press_rate_button") > 5L) {
            		prefs.putBoolean("main_rated", true);
            		rateLayout.setVisibility(View.GONE);
            	}
            	
                Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id="
						+ getActivity().getPackageName()));
				// rateClickTime is set only when an activity can handle the market URI and the
				// store was actually started. The request goes through the activity's
				// startActivityForResult with code 777.
				if (getActivity().getPackageManager().queryIntentActivities(
						intent, PackageManager.MATCH_DEFAULT_ONLY).size() >= 1) {
					// start action only when there is app to handle intent
					getActivity().startActivityForResult(intent, 777);
					SystemUtils.showTimedOverlay(getActivity());
					rateClickTime = System.currentTimeMillis();
				}
            }
        });
        notNowButton = (TextView) view.findViewById(R.id.btn_not_now);
        notNowButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
            	// Only hides the view for now; "main_rated" is untouched, so the next
            	// updateLayoutVisibility with a non-empty list shows the banner again.
            	rateLayout.setVisibility(View.GONE);
            }
        });
        
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter keeps the RecyclerView so a row click can look up its current adapter
        // position.
        adapter = new AppsAdapter(getActivity(), recyclerView);
        // The set is copied into a list; loadApps builds the rows before the adapter is attached,
        // so no change notification is needed here.
        adapter.loadApps(new ArrayList<String>(lockedPackages));
        recyclerView.setAdapter(adapter);
        
        addButtonLayout = (LinearLayout)view.findViewById(R.id.btn_add);
        addButtonLayout.setOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View v) {
				openAppPicker();
			}
		});

        // Runs only after all three layouts and prefs are assigned above.
        updateLayoutVisibility(lockedPackages.size());
        
        // Needed for onCreateOptionsMenu to be called; that override only delegates to super.
        setHasOptionsMenu(true);
        
        getActivity().setTitle(R.string.fragment_title_apps);
        
        adHelper = new AdHelper(getActivity());
        adHelper.load();
        
        return view;
    }

    @Override
    public void onDestroy() {
    	// Drops the references this fragment holds and destroys the ad helper so it is not shown
    	// after the fragment is gone.
    	super.onDestroy();
    	if (adHelper != null) {
    		adHelper.destroy();
    		adHelper = null;
    	}
    	
    	if (adapter != null) {
    		adapter = null;
    	}
    	
    	if (recyclerView != null) {
    		recyclerView = null;
    	}
    	
    	if (layoutManager != null) {
    		layoutManager = null;
    	}
    	
    	if (prefs != null) {
    		prefs = null;
    	}
    	
    	if (prefsEditor != null) {
    		prefsEditor = null;
    	}
    	
    	if (lockedPackages != null) {
    		lockedPackages.clear();
    		lockedPackages = null;
    	}
    }
    
    /**
     * Holds the sorted rows for the locked packages. Removals delete each package key through its
     * own preferences editor, commit it, and call AppLockService.restartIfRunning.
     */
    public class AppsAdapter extends RecyclerView.Adapter {

        /**
         * Null until loadApps runs; getItemCount reports 0 in that case.
         */
        private List<AppInfo> apps;
        private PackageManager packageManager;
        private SharedPreferences.Editor prefsEditor;
        private Context context = null;
        private RecyclerView recyclerView;
        private IconLoader iconLoader;

        /**
         * position is the adapter position read at click time. The two unprotect actions change
         * apps and then call the fragment's updateLayoutVisibility, so removing the last row
         * brings back the start-locker prompt.
         */
        private void showPopupMenu(View view, int position)
        {
            PopupMenu popup = new PopupMenu(context, view);
            // The anchor view stays selected while the popup is open; the dismiss listener below
            // clears it.
            view.setSelected(true);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_more_items_list_app,
                    popup.getMenu());
            MenuItem mnUnprotect = popup.getMenu().findItem(R.id.apps_menu_unprotected);
            MenuItem mnUnprotectAll = popup.getMenu().findItem(R.id.apps_menu_unprotected_all);
            
            mnUnprotect.setVisible(true);
            mnUnprotectAll.setVisible(true);
            
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {

                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    switch (item.getItemId())
                    {
                        case R.id.apps_menu_launch_app:
                            Intent launchIntent = context.getPackageManager()
                                    .getLaunchIntentForPackage(
                                            apps.get(position).getPackageName());
                            // some locked packages have no launcher entry
                            if (launchIntent != null) {
                                context.startActivity(launchIntent);
                            }
                            break;
                        case R.id.apps_menu_unprotected:
                        	removeApp(position);
                            // Example: with one row left, removing it makes apps.size() 0 and
                            // shows the empty-state layout.
                            updateLayoutVisibility(apps.size());
                            break;
                        case R.id.apps_menu_unprotected_all:
                        	removeAllApps();
                            updateLayoutVisibility(apps.size());
                            break;

                        default:
                            break;
                    }
                    // Returns true for every item, including ones that match no case, so the click
                    // counts as handled.
                    return true;
                }
            });
            popup.setOnDismissListener(new PopupMenu.OnDismissListener()
            {

                @Override
                public void onDismiss(PopupMenu menu)
                {
                    view.setSelected(false);
                }
            });
            popup.show();
        }
        

        public AppsAdapter(Context context, RecyclerView recyclerView)
        {
            this.context = context;
            this.recyclerView = recyclerView;
            this.packageManager = this.context.getPackageManager();
            this.prefsEditor = AppPreferences.getPreferences(this.context).edit();
            // Built with the application context.
            this.iconLoader = new IconLoader(this.context.getApplicationContext());
        }
        
        /**
         * packageName and moreButton are looked up, but bindItem fills only appName and icon.
         */
        public class AppViewHolder extends RecyclerView.ViewHolder{
            public TextView appName;
            public TextView packageName;
            public ImageView icon;
            public ImageView moreButton;
            
            public AppViewHolder(View itemView) {
                super(itemView);
                this.appName = (TextView)itemView.findViewById(R.id.txtAppName);
                this.packageName = (TextView)itemView.findViewById(R.id.txtPackageName);
                this.icon = (ImageView) itemView.findViewById(R.id.listIcon);
                this.moreButton = (ImageView) itemView.findViewById(R.id.imgMore);
                
            }
            
        }

        public AppViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.applist_main_item_app, parent, false);
            
            // The whole row is clickable; the popup is anchored to the row's more button rather
            // than to the row.
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ImageView moreButton = (ImageView) view
                            .findViewById(R.id.imgMore);
                    // The position is read at click time rather than bind time, so it stays
                    // correct after earlier rows are removed. It is NO_POSITION (-1) for a row that
                    // a removal animation is still showing, and a tap on it does nothing.
                    int position = recyclerView.getChildAdapterPosition(view);
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    showPopupMenu(moreButton, position);
                }
            });
            AppViewHolder viewHolder = new AppViewHolder(view);

            return viewHolder;
        }

        public void removeAllApps() {
            // The count is taken before clear(), and each package key is removed from the editor.
            // applyChanges then commits them all at once.
            final int numItems = getItemCount();
            for (int j = 0; j < numItems; j++) {
            	prefsEditor.remove(apps.get(j).getPackageName());
            }
            this.apps.clear();
            this.applyChanges();
            this.notifyDataSetChanged();
		}
        
		/**
		 * notifyItemRemoved animates only this row. Later rows move up one position, which the
		 * click handler reads fresh.
		 */
		public void removeApp(int position) {
            prefsEditor.remove(apps.get(position).getPackageName());
            apps.remove(position);
            this.applyChanges();
			this.notifyItemRemoved(position);
		}
		
        public void bindItem(AppViewHolder viewHolder, int position) {

        	AppInfo app = apps.get(position);
            String appName = app.getLabel();
            String pkgName = app.getPackageName();
            viewHolder.appName.setText(appName);
            // IconLoader loads the icon from the package name.
            this.iconLoader.loadIcon(pkgName, viewHolder.icon);
        }

        /**
         * Three package names get fixed labels from string resources; the rest are labelled
         * through PackageManager. A package whose lookup throws, for example one no longer
         * installed, is logged and skipped, so the result can be shorter than the input.
         */
        public void loadApps(List<String> lockedPackages) {
            List<AppInfo> apps = new ArrayList<AppInfo>();
            String pkgName, label;
            AppInfo app;
            for (String pkg : lockedPackages)
            {
                try
                {
                    if (pkg.equals("com.android.systemui"))
                        label = this.context
                                .getString(R.string.applist_app_sysui);
                    else if (pkg.equals("com.android.packageinstaller"))
                        label = this.context
                                .getString(R.string.applist_app_pkginstaller);
                    else if (pkg.equals("vnnewsolutions.android.imcommingcall"))
                    	label = this.context
                    		.getString(R.string.incomming_call);
                    else
                    {
                    	ApplicationInfo appInfo = this.packageManager
                    			.getApplicationInfo(pkg, 0);
                    	label = this.packageManager
                    			.getApplicationLabel(appInfo).toString();
                    }
                    pkgName = pkg;
                    app = new AppInfo(label, pkgName, 1);
                    apps.add(app);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // Sorted by AppInfo's natural order. The whole list is then replaced, and callers must
            // notify the adapter themselves, as onActivityResult does.
            Collections.sort(apps);

            this.apps = apps;
        }

        public void applyChanges()
        {
            // The commit comes before the restart call, so anything the restart reads from the
            // preferences already lacks the removed packages.
            AppPreferences.commitEditor(this.prefsEditor);
            AppLockService.restartIfRunning(this.context);
        }

        @Override
        public int getItemCount()
        {
            int count = 0;
            if (this.apps != null)
                count = this.apps.size();

            return count;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
                int position)
        {
            // The cast holds because onCreateViewHolder always returns an AppViewHolder.
            this.bindItem((AppViewHolder) viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                int viewType)
        {
            return this.createItemHolder(parent, viewType);
        }
    }

    
}
