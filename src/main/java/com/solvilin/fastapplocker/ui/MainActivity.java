/*
 * Hosts a four-page ViewPager with custom tab views. Above it, removable notices appear when the
 * lock is off or drawing over other apps is not allowed, and tapping them starts the lock service
 * or opens settings. Whenever a password is stored, onCreate and onResume send the user through
 * LockServiceActivity first. The static showLockScreenFlag skips that once after an activity
 * result, and onResume then sets it back to true. A broadcast receiver, live between onResume and
 * onPause, refreshes the lock notice 300 ms after a service start or stop event, and the stored
 * open count decides when ad tasks and a rating dialog appear.
 */
package com.solvilin.fastapplocker.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.ads.BannerAdTask;
import com.solvilin.ads.InterstitialAdTask;
import com.solvilin.storage.AdPreferences;
import com.solvilin.fastapplocker.lock.AppLockService;
import com.solvilin.fastapplocker.lock.LockOptions;
import com.solvilin.fastapplocker.lock.LockService;
import com.solvilin.fastapplocker.lock.LockServiceActivity;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.prefs.DeviceAdminUtil;
import com.solvilin.fastapplocker.prefs.SystemUtils;
import com.solvilin.fastapplocker.receivers.DeviceAdminDemoReceiver;
import com.solvilin.fastapplocker.receivers.WidgetStartStopService;
import com.greme.SdkStarter;
import com.greme.ZAndroidSDK;

import java.util.List;

/**
 * Main screen with the apps, screen lock, settings and more tabs. Shows notices
 * for a disabled lock service or a missing overlay permission and starts or stops
 * the lock service.
 */
public class MainActivity extends FragmentActivity implements AppSettingsFragment.NavigationListener {

	private static final String logTag = "com.gmsolution.fastapplocker.ui.MainActivity";
	private BroadcastReceiver stateReceiver;
	private IntentFilter receiverFilter;
	private Context context;
	private LinearLayout usageNoticeView;
	private LinearLayout overlayNoticeView;
	private AlertDialog rateDialog;
	private AdPreferences adPreferences;
	/**
	 * Loaded from the "open_main" long in onCreate; it selects the opens on which the interstitial
	 * and the rate dialog appear.
	 */
	private long openCount = 0;
	/**
	 * Set when the store page is launched from the rate dialog; onActivityResult measures the time
	 * away against it.
	 */
	private long rateRequestTime;
	private InterstitialAdTask interstitialTask;
	private BannerAdTask bannerTask;
	/**
	 * Together with overlayNoticeShown, keeps each notice view from being added to noticeContainer
	 * more than once.
	 */
	private boolean usageNoticeShown = false;
	private boolean overlayNoticeShown = false;
	private LinearLayout noticeContainer;
	private AppPreferences prefs;
	/**
	 * Indexed by tab position in parallel with tabTitles; both need one entry for each of the four
	 * pages TabPagerAdapter reports.
	 */
	private int[] tabIconResIds = {
			R.drawable.tab_ic_apps_selector,       //apps
			R.drawable.tab_ic_locker_selector,         // locker
			R.drawable.tab_ic_settings_selector,          // settings
			R.drawable.tab_ic_more_selector      // more
	};

	private  ViewPager mViewPager;
	private  TabPagerAdapter mTabPagerAdapter;

	private int[] tabTitles = {
			R.string.nav_apps,
			R.string.nav_screen_lock,
			R.string.nav_settings,
			R.string.nav_more
	};



	private boolean pendingFlag = false;
	public static final String className = "com.gmsolution.fastapplocker.ui.MainActivity";
	/**
	 * Static, so it is shared across instances. onActivityResult clears it so the next onResume
	 * skips the lock screen, while onResume and onNewIntent set it back to true.
	 */
	public static  boolean showLockScreenFlag = true;
	public static int lockRequestCode = 701;


	/**
	 * Intent extra key; a launch that passes false here skips the lock screen in onCreate.
	 */
	public static String  showLockScreenKey = className+"show_lock_screen";

	/**
	 * Supplies the four pages. getItem also records the settings page in settingsFragment so the
	 * page listener can refresh it.
	 */
	public class TabPagerAdapter extends FragmentPagerAdapter {
		private int mTabCount= 4;


		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Builds one tab from the title and icon at position; selected marks both children so the
		 * selector drawables show tab 0 as chosen before any tap.
		 */
		public View createTabView(int position, boolean selected) {
			View rootView = LayoutInflater.from(MainActivity.this.context).inflate(R.layout.tab_layout_cusom_view, null);
			TextView txtText = (TextView) rootView.findViewById(R.id.txtText);
			txtText.setText(tabTitles[position]);
			ImageView mIcon = (ImageView) rootView.findViewById(R.id.imgIcon);
			mIcon.setImageResource(tabIconResIds[position]);
			if(selected) {
				mIcon.setSelected(true);
				txtText.setSelected(true);
			}
			return rootView;
		}


		@Override
		public int getCount() {
			return mTabCount;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions 0 to 3 match the tab arrays; any other position yields null.
			switch (position) {
				case 0:
					return AppsFragment.newInstance(0, "App # 1");
				case 1:
					return MainTabsFragment.newInstance(0, "Page # 2");
				case 2:
					// Kept so onPageSelected can call onLockStatusRefresh whenever position 2 is
					// shown.
					settingsFragment =AppSettingsFragment.newInstance(0, "Setting # 3");
					return settingsFragment;
				case 3:
					return MoreFragment.newInstance(0, "Page # 4");
				default:
					return null;
			}

		}


	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Codes 3001 and 3002 both report to ZAndroidSDK, and only when the first result is
		// granted; an empty result array, as from a cancelled request, does nothing.
		switch (requestCode) {
			case 3001:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ZAndroidSDK.onPermissionGranted(this);
				}
				break;
			case 3002:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ZAndroidSDK.onPermissionGranted(this);
				}
				break;
		}
	}


	/**
	 * Runs only while isPasswordEmpty() is false. It starts the lock screen for this app's own
	 * package and finishes this activity, so the user lands back here only through the lock
	 * screen.
	 */
	private void launchLockScreen(boolean delay) {
		if (!prefs.isPasswordEmpty()) {
			Intent intent = new Intent(context, LockServiceActivity.class);
			// CLEAR_TASK with NEW_TASK drops the current task so the lock screen takes its place,
			// and the zero transition hides the swap.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(LockService.EXTRA_TARGET_PACKAGE,getPackageName());
			intent.putExtra(LockService.EXTRA_OPEN_MAIN,true);
			startActivityForResult(intent, lockRequestCode);
			overridePendingTransition(0, 0);
			finish();
		}
	}

	/**
	 * Broadcasts the started or stopped state of the lock service to WidgetStartStopService.
	 */
	private void broadcastServiceState(boolean started) {
		Intent intent = new Intent(context, WidgetStartStopService.class);
		if (started) {
			intent.setAction(WidgetStartStopService.updateOnAction);
		} else {
			intent.setAction(WidgetStartStopService.updateOffAction);
		}
		context.sendBroadcast(intent);
	}

	/**
	 * A notice is shown when the lock is off and isPasswordEmpty() is false, and removed when the
	 * lock is on. The usageNoticeShown check stops a duplicate notice from being added.
	 */
	private void refreshLockState(){
		// Reads the stored lock preference, not whether the service is actually running.
		boolean isLockEnabled = prefs.getBoolean(
				R.string.pref_key_lock_status,
				R.bool.pref_def_lock_status);
		if(!isLockEnabled) {
			AppPreferences prefs = new AppPreferences(this);
			if(!prefs.isPasswordEmpty() && !usageNoticeShown) {
				showUsageNotice();
			}
		}else{
			hideUsageNotice();
		}
	}


	/**
	 * Tapping the notice removes it and toggles the service; with no password stored, that toggle
	 * opens password setup instead of starting anything.
	 */
	private void showUsageNotice() {
		if(!usageNoticeShown) {
			usageNoticeView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_ask_user_enable_anything, null);
			TextView txtNotice = (TextView) usageNoticeView.findViewById(R.id.txt_notice);
			txtNotice.setText(R.string.service_notice_off);
			usageNoticeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 hideUsageNotice();
					 toggleAppLockService();
				   }
			});

			noticeContainer.addView(usageNoticeView);
			usageNoticeShown = true;
		}
	}
	private void hideUsageNotice() {
		if(usageNoticeShown && usageNoticeView != null) {
			noticeContainer.removeView(usageNoticeView);
			usageNoticeShown = false;
		}
	}
  	/**
  	 * Runs on every resume, so the notice appears or goes away after the user comes back from the
  	 * permission screen.
  	 */
  	private void checkOverlayPermission() {
		boolean canDrawOverlays = SystemUtils.canDrawOverlays(this);
		if(!canDrawOverlays) {
			showOverlayNotice();
		}else{
			hideOverlayNotice();
		}
	}
	private void showOverlayNotice() {
		if(!overlayNoticeShown) {
			overlayNoticeView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_ask_user_enable_anything, null);
			TextView txtNotice = (TextView) overlayNoticeView.findViewById(R.id.txt_notice);
			txtNotice.setText(R.string.service_drawing_over_other_apps);
			overlayNoticeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				  // Opens the overlay permission page for this package under request 601. Failures
				  // are only logged, and the notice is removed either way; it comes back on the
				  // next resume if permission is still missing.
				  try{
					  Intent intent = new Intent(
							Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + getPackageName()));
					  startActivityForResult(intent,601);
				  }catch (ActivityNotFoundException e){
					   e.printStackTrace();
				  }catch (Exception e){
					  e.printStackTrace();
				  }
				  hideOverlayNotice();
				}

			});

			noticeContainer.addView(overlayNoticeView);
			overlayNoticeShown = true;
		}
	}

	private void hideOverlayNotice() {
		if(overlayNoticeShown && overlayNoticeView != null) {
			noticeContainer.removeView(overlayNoticeView);
			overlayNoticeShown = false;
		}
	}

	/**
	 * Creates and stores a recovery code only when none exists, so an existing code is never
	 * replaced.
	 */
	private void ensureRecoveryCode(){
		AppPreferences prefs = new AppPreferences(this);
		String recoveryCode = prefs.getString(R.string.pref_key_recovery_code);
		if(recoveryCode ==  null){
			recoveryCode =AppPreferences.generateRecoveryCode(this);
			prefs.putValue(R.string.pref_key_recovery_code, recoveryCode).apply();
		}
	}

	  /**
	   * Chooses by the service's running state, not the preference. If it is running, stores
	   * false, stops it, tells the widget and returns false. Otherwise it starts only when a
	   * password exists, storing true and returning true; without one, password setup opens and
	   * false is returned with nothing changed.
	   */
	  private boolean toggleAppLockService(){
		  if (AppLockService.isServiceRunning(this,AppLockService.class)) {
			  prefs.putValue(R.string.pref_key_lock_status, false).apply();
			  AppLockService.stopService(this, AppLockService.class);
			  Toast.makeText(this, getResources().getString(R.string.service_stopped), Toast.LENGTH_SHORT).show();
			  broadcastServiceState(false);
			  return false;
		  } else {
			  if (ensurePasswordSet()) {
				  prefs.putValue(R.string.pref_key_lock_status, true).apply();
				  AppLockService.startService(this, AppLockService.class);
				  Toast.makeText(this, getResources().getString(R.string.application_name) + " " +
						  getResources().getString(R.string.service_started), Toast.LENGTH_SHORT).show();
				  broadcastServiceState(true);
                  return true;
			  } else {
				  return false;
			  }
		  }

      }

	/**
	 * Creates the dialog asking the user to rate the app, with a rate button and a cancel button.
	 */
	public AlertDialog createRateDialog(Activity activity) {
		AlertDialog.Builder rateDialogBuilder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
		View rateDialogView = inflater.inflate(R.layout.dialog_rate, null);
		rateDialogBuilder.setView(rateDialogView);
		TextView txtTitle = (TextView) rateDialogView.findViewById(R.id.tv_title);
		txtTitle.setText(R.string.love_fast_apps_locker);
		TextView txtMessage = (TextView) rateDialogView.findViewById(R.id.tv_android_id);
		txtMessage.setText(R.string.rate_us_to_make_the_app_better);
		rateDialogBuilder.setPositiveButton(R.string.rate_now,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					try{
						// A "press_rate_button" count above 5 marks the app rated at once;
						// otherwise rating is decided in onActivityResult from how long the user
						// stayed away.
						if(adPreferences.getLong("press_rate_button") > 5){
							adPreferences.putBoolean("main_rated",true);
						}
						Intent marketIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + activity.getPackageName()));
						//verify the intent will resolve to at least one activity
						if (activity.getPackageManager().
								queryIntentActivities(marketIntent, PackageManager.MATCH_DEFAULT_ONLY).size() >= 1) {
							// Request 666 is matched in onActivityResult to judge the rating
							// visit.
							activity.startActivityForResult(marketIntent,666);
							rateRequestTime = System.currentTimeMillis();

						}
					}catch(Exception e){
						e.printStackTrace();
					}
					// Runs whether or not the store page opened, closing the activity the dialog
					// was built for.
					activity.finish();
				}
		});
		// Cancel only dismisses the dialog.
		rateDialogBuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
					}
				});
		AlertDialog rateDialog = rateDialogBuilder.create();
		rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return rateDialog;

	}


	/**
	 * Toggles the service rather than only reading it, and returns true only when it has just been
	 * started.
	 */
	@Override
	public boolean isLockEnabled() {
		return toggleAppLockService();
	}

	public void requestDeviceAdmin() {
		DeviceAdminUtil.requestAdmin(MainActivity.this);
		DeviceAdminUtil.requestAdminFor(MainActivity.this, DeviceAdminDemoReceiver.class);
	}

	  /**
	   * Returns true right away when isPasswordEmpty() is false. Otherwise it opens
	   * ChangePasswordActivity with lock type 2 (pattern) for request 500 and returns false.
	   */
	  boolean ensurePasswordSet(){
		AppPreferences prefs = new AppPreferences(this);
		if(!prefs.isPasswordEmpty()){
			return true;
		} else{
			try {
				// The exception is thrown and caught only to log the current call stack under tag
				// ShowPass.
				throw new RuntimeException("");
			}catch(Exception e){
				Log.d("ShowPass","from setup: ",e );
			}
			Intent intent = new Intent(context, ChangePasswordActivity.class);
			LockOptions options = new LockOptions(context);
			options.lockType = 2;
			options.flags = 0;
			intent.putExtra(LockService.EXTRA_OPTIONS,options);
			startActivityForResult(intent, 500 );
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v("MainActivity","onActivityResult");
		// Lets the onResume that follows this result skip the lock screen, since the user is
		// returning from a screen this activity opened.
		MainActivity.showLockScreenFlag = false;
		// Every attached fragment gets the result, each in its own try so one failure does not
		// stop the rest.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if(fragments != null) {
			for (Fragment fragment : fragments) {
				try{
					fragment.onActivityResult(requestCode, resultCode, data);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		// A return after more than 7000 ms counts as rated; returning after, say, 3000 ms only
		// shows the reminder toast and leaves "main_rated" unset.
		if(666 == requestCode){
			if(System.currentTimeMillis()- rateRequestTime > 7000L) {
				adPreferences.putBoolean("main_rated", true);
			}else{
				Toast.makeText(context,R.string.please_take_a_moment_to_rate_this_app,Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZAndroidSDK.init(this);
		SdkStarter.attach(this);
		SdkStarter.prepare(this);
		setContentView(R.layout.activity_main);
		context = this;
		prefs = new AppPreferences(context);
		// The receiver and filter are built here but registered only in onResume.
		stateReceiver = new DelayedRefreshReceiver();
		receiverFilter = new IntentFilter();
		receiverFilter.addCategory("com.gmsolution.fastapplocker.intent.category.service_start_stop_event");
		receiverFilter.addAction("com.gmsolution.fastapplocker.intent.action.service_started");
		receiverFilter.addAction("com.gmsolution.fastapplocker.intent.action.service_stopped");

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setPageMargin(4);
		mViewPager.setPageMarginDrawable(R.color.primaryColor);
		mTabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mTabPagerAdapter);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){


			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Position 2 is the settings page; refreshing it on each selection shows lock
				// state changed from other tabs.
				if(position == 2){
					if(settingsFragment != null ){
						settingsFragment.onLockStatusRefresh();
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		TabLayout mTabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		mTabLayout.setupWithViewPager(mViewPager);
		// setupWithViewPager has made one tab per adapter page; each then gets its custom view,
		// with tab 0 pre-selected to match the first page shown.
		for(int i=0;i<mTabLayout.getTabCount();i++) {
			View tabView = null;
			if(i ==0){
				tabView= mTabPagerAdapter.createTabView(i, true);
				tabView.setSelected(true);
			}else {
				tabView = mTabPagerAdapter.createTabView(i, false);
			}
			TabLayout.Tab tab = mTabLayout.getTabAt(i);
			tab.setCustomView(tabView);
		}
		noticeContainer = (LinearLayout)findViewById(R.id.linerLayout_tab_and_notice);

		adPreferences = new AdPreferences(this);
		openCount = adPreferences.getLong("open_main");

		ensureRecoveryCode();


		// The lock screen shows unless the launching intent sets this extra to false or no password
		// is stored.
		showLockScreenFlag = getIntent().getBooleanExtra(showLockScreenKey,true);
		if(showLockScreenFlag && !prefs.isPasswordEmpty()){
			launchLockScreen(false);
			showLockScreenFlag = false;
			// The early return skips all later setup, because launchLockScreen has finished this
			// activity.
			return;
		}

		// Reached only when the lock screen was not launched above.
		SystemUtils.requestUsageAccess((Activity)context);

		// Starts the service only if the lock is enabled, the service is not already running, and
		// isPasswordEmpty() is false.
		if(new AppPreferences(context).getBoolean(R.string.pref_key_lock_status, R.bool.pref_def_lock_status)   // service enabled
				&& !AppLockService.isServiceRunning(MainActivity.this,AppLockService.class)
				&& !(new AppPreferences(context).isPasswordEmpty())){
			AppLockService.startService(MainActivity.this,AppLockService.class);
		}


		// Ads run only when isSignatureValid returns false. The interstitial needs more than 20
		// opens and an open count divisible by the stored interval, which falls back to 3 outside
		// 1 to 19; with openCount 24 and a stored interval of 0, 3 is used and 24 % 3 == 0 starts
		// it.
		if (!SystemUtils.isSignatureValid(this)) {
			if(openCount > 20) {
				int times_show_next_ads = adPreferences.getInt("times_show_next_ads");
				if(times_show_next_ads <= 0 || times_show_next_ads  >= 20 ){
					times_show_next_ads = 3;
				}
				if( openCount % times_show_next_ads == 0) {
                    interstitialTask = new InterstitialAdTask(context,adPreferences);
                    SystemUtils.executeTask(interstitialTask, (Void[]) null);
                }
			}
		}

		if (!SystemUtils.isSignatureValid(this)) {
			bannerTask = new BannerAdTask(context);
			SystemUtils.executeTask(bannerTask, (Void[]) null);
		}
		requestDeviceAdmin();
		log("onCreate");
		// The dialog appears only on the listed open counts and only until "main_rated" is true.
		if (adPreferences != null && ! adPreferences.getBoolean("main_rated")) {
			if(openCount == 5 || openCount == 10 || openCount == 11 || openCount == 13  || openCount == 14
					|| openCount == 16 || openCount == 17 || openCount == 19 || openCount == 22 || openCount == 23
					|| openCount == 25 || openCount == 29 || openCount == 34 || openCount == 35 ) {
				rateDialog = createRateDialog(this);
				rateDialog.show();
			}
		}
	}


	@Override
	protected void onDestroy() {
		Log.v("MainActivity","onDestroy");
		// Dismissing here keeps the dialog window from outliving the activity.
		if(rateDialog != null){
			rateDialog.dismiss();
			rateDialog = null;
		}
		super.onDestroy();
	}


	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("MainActivity", "onNewIntent");
		super.onNewIntent(intent);
		// A new intent to a running instance re-arms the lock for the next resume, and a VIEW
		// action also records pref_key_browser_launch_had_tried.
		MainActivity.showLockScreenFlag = true;
		String action = intent.getAction();
		if(Intent.ACTION_VIEW.equals(action)){
			if(prefs != null ){
				prefs.putValue(R.string.pref_key_browser_launch_had_tried, true).apply();
			}
		}
	}

	/**
	 * Defers refreshLockState by 300 ms through a Handler on the thread that delivers the
	 * broadcast.
	 */
	private class DelayedRefreshReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Handler handler = new Handler();
			Runnable r = new Runnable() {
				public void run() {
						refreshLockState();
				}
			};

			handler.postDelayed(r,300);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("MainActivity", "onPause");
		// Must stay paired with registerReceiver in onResume, since unregistering a receiver that
		// is not registered throws IllegalArgumentException.
		unregisterReceiver(stateReceiver);
		// Running ad tasks are cancelled and dropped so they do not continue while the screen is
		// away.
		if(interstitialTask != null){
			interstitialTask.cancel();
			interstitialTask = null;
		}

		if(bannerTask != null){
			bannerTask.cancel();
			bannerTask = null;
		}

	}


	@Override
	protected void onResume() {
		super.onResume();
		Log.d("MainActivity", "onResume");
		registerReceiver(stateReceiver, receiverFilter);
		refreshLockState();
        checkOverlayPermission();
		// Locks again on every resume unless onActivityResult cleared the flag; re-arming it
		// afterwards means a later return locks once more.
		if(showLockScreenFlag){
			launchLockScreen(false);
		}
		showLockScreenFlag = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("MainActivity", "onStop");

		LockService.startForceHide(context,true);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}

	private static void log(String msg){
		Log.d(logTag,msg);
	}
	/**
	 * Set only by TabPagerAdapter.getItem, so it stays null until the settings page has been
	 * created.
	 */
	AppSettingsFragment settingsFragment;


}
