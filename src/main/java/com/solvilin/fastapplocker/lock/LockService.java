/*
 * Shows a full-screen lock overlay in a WindowManager window on top of another app, and removes it
 * after a correct PIN, pattern or fingerprint, or after a password reset through a recovery
 * dialog. A show intent reaches onStartCommand, which leads to initFromIntent (options, service
 * binding, window params), inflateRootView, addView, setupViewContent (background, app info, ads,
 * PIN or pattern view, fingerprint) and showViewAnimate. A correct entry goes through unlock,
 * which tells the bound AppLockService and then calls exitLock and hideView, and onViewHidden
 * removes the view and stops the service. viewState (SHOWING, SHOWN, HIDING, HIDDEN) lets
 * overlapping show and hide commands cancel a running animation, and serviceState tracks the
 * binding to AppLockService. Hide commands carry a timestamp, and ones older than the last
 * accepted hide are dropped.
 */
package com.solvilin.fastapplocker.lock;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.ads.AdManager;
import com.solvilin.storage.AdPreferences;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.prefs.BitmapUtils;
import com.solvilin.fastapplocker.prefs.BlurUtils;
import com.solvilin.fastapplocker.prefs.EmailRecoverySender;
import com.solvilin.fastapplocker.prefs.SystemUtils;
import com.solvilin.fastapplocker.receivers.WidgetStartStopService;
import com.solvilin.fastapplocker.ui.ChangePasswordActivity;
import com.solvilin.fastapplocker.ui.StartFingerprintActivity;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.samsung.android.sdk.pass.SpassInvalidStateException;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

/**
 * Manages the views for a locked app, including the lock view.
 */
public class LockService extends Service implements View.OnClickListener, View.OnKeyListener, View.OnLongClickListener {
	/**
	 * Literal prefix for the extra and action keys built from it below; it is not derived from the
	 * class, unlike the keys built with getName().
	 */
	public static final String SERVICE_NAME = "com.gmsolution.fastapplocker.lock.LockService";
	/**
	 * Millisecond timestamp put on hide intents by startHideAction; onStartCommand compares it
	 * with lastHideTime to drop stale hides.
	 */
	public static final String EXTRA_TIME = LockService.class.getName() + "extra_time";
	/**
	 * Read only by the force-hide branch, with a default of true, so a force-hide intent without
	 * this extra goes ahead.
	 */
	public static final String EXTRA_IS_MY_PACKAGE = LockService.class.getName() + "is_my_package";
	public static final String EXTRA_TARGET_PACKAGE = SERVICE_NAME + ".extra.target_packagename";
	/**
	 * Package reported as coming to the front; if it is the system UI and hideOnHome is set, the
	 * hide is ignored.
	 */
	public static final String EXTRA_TARGET_PACKAGE_OPEN = SERVICE_NAME + ".extra.target_packagename_open";
	public static final String EXTRA_OPTIONS = SERVICE_NAME + ".extra.options";
	public static final String EXTRA_OPEN_MAIN = SERVICE_NAME + ".extra.open_main";
	/**
	 * Phone number of the caller, used for the contact lookup in AppInfoLoadTask and shown
	 * formatted on the caller row.
	 */
	public static final String EXTRA_INCOMING_NUMBER = LockService.class.getName() + "extra_incoming_number";
	public static final String ACTION_HIDE = SERVICE_NAME + ".action.hide";
	private static final String TAG = "LockService";
	/**
	 * Private, so this action only arrives through startForceHide.
	 */
	private static final String ACTION_FORCE_HIDE = SERVICE_NAME + ".action.force_hide";
	/**
	 * Inner RelativeLayout that the show and hide animations run on; lockView is the outer
	 * inflated view that is added to and removed from the window.
	 */
	private RelativeLayout rootView;
	private RelativeLayout containerView;
	private ViewGroup lockViewGroup;
	private TextView footerTextView;
	private TextView titleTextView;
	private WindowManager windowManager;
	private WindowManager.LayoutParams windowParams;
	private ImageView appIconView;
	/**
	 * The exact view instance passed to addView; removeView must get the same instance, so it is
	 * replaced only by a fresh showView.
	 */
	private View lockView;
	private Drawable appIcon;
	private String appLabel;
	private LinearLayout adContainer;
	private LinearLayout callerLayout;
	private TextView callerNameView, callerNumberView;
	private String callerNumber;
	private String packageName;

	private AdManager adManager;
	private Animation hideAnimation;
	private Animation showAnimation;
	private LockOptions lockOptions;
	private Context serviceContext;
	private ImageView backgroundView;
	private ImageView backgroundOverlayView;
	/**
	 * Starts HIDDEN; showView sets SHOWING, onViewShown sets SHOWN, hideView sets HIDING and
	 * onViewHidden sets HIDDEN again.
	 */
	private ViewState viewState = ViewState.HIDDEN;
	/**
	 * Written by getWindowType and createWindowParams, only on API levels above Lollipop and below
	 * O.
	 */
	private boolean hasOverlayPermission;
	/**
	 * Time of the last accepted timestamped hide; starting at 0 lets the first hide stamped with
	 * System.currentTimeMillis pass.
	 */
	private long lastHideTime = 0L;
	/**
	 * Latest show intent; kept so that a showView triggered by a configuration change can rebuild
	 * options and window params from it.
	 */
	private Intent startIntent;
	/**
	 * Set by a show for the incoming-call package; while true, later show intents are ignored and
	 * exitLock returns at once, and only unlock clears it.
	 */
	private boolean isIncomingCall = false;
	/**
	 * Full-resolution custom background decoded by BackgroundLoadTask; it is recycled in onDestroy
	 * after the view lets go of it.
	 */
	private Bitmap backgroundBitmap;

	private LinearLayout infoLayout;
	private PasswordView passwordView;
	private PasswordTextView passwordTextView;
	/**
	 * Digit count an entry may reach: the stored password length, plus 4 when a time password is
	 * on; a press beyond it clears the entry.
	 */
	private int passwordLength = 0;
	private PasswordView.PasswordListener passwordListener;

	private PatternView patternView;
	private PatternView.PatternListener patternListener;
	/**
	 * Set by a show for the widget-switch package; makes exitLock hide without going home and
	 * makes unlock stop AppLockService.
	 */
	private boolean needTurnOffService = false;

	/**
	 * True when the locked package is this app; it picks in-process fingerprint authentication
	 * instead of starting StartFingerprintActivity.
	 */
	boolean isOwnPackage = false;
	private LinearLayout appInfoLayout;
	private ImageButton moreButton;

	private AppPreferences prefs;
	private Handler mainHandler;
	private Drawable wallpaperDrawable;
	/**
	 * Low-resolution preview of the custom background shown at once; BackgroundLoadTask recycles
	 * it after the full bitmap is in place.
	 */
	private Bitmap scaledBitmap;

	private Bitmap contactPhoto;
	private String callerName;
	private AppLockService appLockService;
	/**
	 * Binding state with AppLockService; unlock calls unlockPackage only when it is BOUND.
	 */
	private ServiceState serviceState = ServiceState.NOT_BOUND;
	private ApplicationInfo applicationInfo;

	/**
	 * The service is only started, never bound, so no binder is returned.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onClick(final View v) {
		// Only the more button registers this listener; a short click offers the normal
		// forgot-password item.
		switch (v.getId()) {
		case R.id.btnMore:
			showPopupMenu(v, false);
			break;
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		Log.d(TAG, "onConfigChange");
		// showView removes the current window view and rebuilds it from startIntent, so the layout
		// and orientation follow the new configuration; a hidden lock is left alone.
		if (viewState == ViewState.SHOWING || viewState == ViewState.SHOWN) {
			// Recreate the lock view for the new configuration
			showView();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored so the anonymous listeners and tasks below can reach the service as a Context.
		serviceContext = this;

		configStore = new AdPreferences(this);
		mainHandler = new Handler();
		// On O and later the service is started with startForegroundService, so it has to call
		// startForeground soon after starting; the notification ID is fixed.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(84235978, HelperService.createNotification(this));
		}
		// These local broadcasts carry results from StartFingerprintActivity, which handles
		// fingerprint for packages other than this app.
		IntentFilter filter = new IntentFilter();
		filter.addAction(StartFingerprintActivity.ACTION_SUCCESS);
		filter.addAction(StartFingerprintActivity.ACTION_FAIL);
		filter.addAction(StartFingerprintActivity.ACTION_ERROR);
		LocalBroadcastManager.getInstance(serviceContext).registerReceiver(lockReceiver, filter);
	}

	@Override
	public void onDestroy() {
		// Teardown order: stop receiving fingerprint results, cancel any in-process fingerprint
		// authentication, unbind, stop Spass identification and pending retries, then release
		// views, bitmaps, listeners and the ad manager.
		super.onDestroy();
		LocalBroadcastManager.getInstance(serviceContext).unregisterReceiver(lockReceiver);
		cancellationSignal.cancel();
		// Any state other than NOT_BOUND, including BINDING and UNBINDING, means bindService was
		// called, so an unbind is owed.
		if (serviceState != ServiceState.NOT_BOUND) {
			unbindService(serviceConnection);
		}
		if (configStore != null) {
			configStore = null;
		}
		isOwnPackage = false;
		if (spassFingerprint != null) {
			// A pending retry would call startIdentify after spassFingerprint is cleared below;
			// removing it keeps the retry from firing after teardown.
			if (retryHandler.hasMessages(MESSAGE_RETRY_FINGERPRINT)) {
				retryHandler.removeMessages(MESSAGE_RETRY_FINGERPRINT);
			}
			try {
				// An IllegalStateException from cancelling is caught and logged so the rest of the
				// teardown still runs.
				spassFingerprint.cancelIdentify();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

			if (spassFingerprint != null) {
				spassFingerprint = null;
			}
			if (spass != null) {
				spass = null;
			}
		}
		if (hideAnimation != null) {
			hideAnimation = null;
		}
		if (showAnimation != null) {
			showAnimation = null;
		}

		if (patternView != null) {
			// The listener is removed before release so the pattern view cannot call back into a
			// service that is being destroyed.
			patternView.setOnPatternListener(null);
			patternView.release();
			patternView = null;
		}

		if (passwordView != null) {
			passwordView.setListener(null);
			passwordView = null;
		}
		if (passwordTextView != null) {
			passwordTextView = null;
		}
		if (infoLayout != null) {
			infoLayout = null;
		}

		if (backgroundOverlayView != null) {
			backgroundOverlayView = null;
		}
		if (wallpaperDrawable != null) {
			wallpaperDrawable = null;
		}
		// remove view
		if (backgroundView != null) {
			// The images are cleared from the view before the background bitmap is recycled, so the
			// view never draws a recycled bitmap.
			backgroundView.setImageDrawable(null);
			backgroundView.setImageBitmap(null);
			SystemUtils.setBackgroundCompat(backgroundView, null);
			if (backgroundBitmap != null)
				backgroundBitmap.recycle();
			backgroundBitmap = null;
			backgroundView = null;
		}
		if (moreButton != null) {
			SystemUtils.setBackgroundCompat(moreButton, null);

			moreButton = null;
		}
		if (appIcon != null) {
			appIcon = null;
		}
		if (appIconView != null) {
			SystemUtils.setBackgroundCompat(appIconView, null);
			appIconView.setImageDrawable(null);
			appIconView = null;
		}
		if (adContainer != null) {
			// The ad views are removed before the manager is destroyed; the container reference is
			// cleared only when a manager existed.
			adContainer.removeAllViews();

		}
		if (adManager != null) {
			adManager.destroy();
			adContainer = null;
		}
		if (containerView != null) {
			containerView = null;
		}
		if (lockViewGroup != null) {
			lockViewGroup = null;
		}
		if (passwordListener != null) {
			passwordListener = null;

		}
		if (patternListener != null) {
			patternListener = null;

		}
		if (lockView != null) {
			lockView = null;
		}

		if (footerTextView != null) {
			footerTextView = null;
		}
		if (titleTextView != null) {
			titleTextView = null;
		}
		if (windowManager != null) {
			windowManager = null;
		}
		if (windowParams != null) {
			windowParams = null;
		}
		if (lockOptions != null) {
			lockOptions = null;
		}
		if (mainHandler != null) {
			mainHandler = null;
		}

	}

	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		// Every key event is consumed so none reaches the app underneath the overlay.
		Log.d(TAG, "onKey() = " + keyCode);

		// Do nothing but consume key events
		final int action = event.getAction();
		// Only ACTION_DOWN acts, so a Home or Back press runs exitLock once rather than once per
		// down and up.
		if (action != KeyEvent.ACTION_DOWN)
			return true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
			// exitLock(false, true) launches the home screen instead of revealing the locked app.
			exitLock(false, true);
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	public boolean onLongClick(View v) {
		// A long press on the more button offers the super-forgot-password item instead of the
		// normal one.
		showPopupMenu(v, true);
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d(TAG, "onLowMemory()");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Every path returns START_NOT_STICKY, so the system does not restart the service with a
		// null intent; a null intent is ignored here.
		if (intent == null) {
			return START_NOT_STICKY;
		}

		// A missing package is only logged; the intent is still processed.
		if (!intent.hasExtra(EXTRA_TARGET_PACKAGE))
			Log.w(TAG, "No packageName provided!");

		// The action decides the branch: ACTION_HIDE, ACTION_FORCE_HIDE, or any other action
		// (including none), which shows the lock.
		if (ACTION_HIDE.equals(intent.getAction())) {
			final String packageName = intent.getStringExtra(EXTRA_TARGET_PACKAGE);
			if (this.packageName == null) {
				Log.w(TAG, "mPackageName == null");
			}
			// A hide applies when no package is recorded or it names the shown package, so a hide
			// meant for one app does not remove a lock shown for another.
			if (this.packageName == null || this.packageName.equals(packageName)) {
				Log.d(TAG, "onStartCommand, HIDE: " + packageName + "(current:" + this.packageName + ")");
				if (intent.hasExtra(EXTRA_TIME)) {
					// Hide commands received out of order are ignored
					final long time = intent.getLongExtra(EXTRA_TIME, 0L);
					// Example: hides stamped 1000 and then 900 arrive; 900 is less than 1000, so
					// the second is dropped. Hides without EXTRA_TIME skip the check and leave
					// lastHideTime as it was.
					if (time < lastHideTime) {
						Log.w(TAG, "Buggy Ignoring unordered HIDE command at " + time + ", last command was " + lastHideTime);
						return START_NOT_STICKY;
					}
					lastHideTime = time;
				}

				final String packageNameOpen = intent.getStringExtra(EXTRA_TARGET_PACKAGE_OPEN);
				// With hideOnHome on, a hide caused by the system UI coming to the front is
				// ignored and the lock stays.
				if (lockOptions != null && lockOptions.hideOnHome && "com.android.systemui".equals(packageNameOpen)) {
					return START_NOT_STICKY;
				}
				// Hides with animation unless an incoming-call lock is up or the widget switch is
				// active; see exitLock.
				exitLock(true, true);
			} else {
				Log.w(TAG, "onStartCommand HIDE: Was shown for " + this.packageName + ", not hiding for" + packageName);
			}
		} else if (ACTION_FORCE_HIDE.equals(intent.getAction())) {
			// A force hide that says it is not for this app's package is ignored.
			if (!intent.getBooleanExtra(EXTRA_IS_MY_PACKAGE, true)) {
				return START_NOT_STICKY;
			}

			// Force hide only removes a lock shown for this app itself or one with no package
			// recorded.
			if (this.packageName != null && !this.packageName.equals(getPackageName())) {
				return START_NOT_STICKY;
			}

			// Hides without animation.
			hideView(false);
		} else {
			Log.d(TAG, "onStartCommand, SHOW: " + intent.getStringExtra(EXTRA_TARGET_PACKAGE));
			// Stored before the incoming-call check, so even an ignored show becomes the intent a
			// later configuration change rebuilds from.
			this.startIntent = intent;
			// phone call
			if (isIncomingCall) {
				return START_NOT_STICKY;
			}

			// Replaces the shown package; later hide intents are matched against this value.
			this.packageName = intent.getStringExtra(EXTRA_TARGET_PACKAGE);

			// Incoming call or turn off widget
			if ("vnnewsolutions.android.imcommingcall".equals(this.packageName)) {
				callerNumber = intent.getStringExtra(EXTRA_INCOMING_NUMBER);
				isIncomingCall = true;
			} else if ("vnnewsolutions.android.widgetswitch".equals(this.packageName)) {
				needTurnOffService = true;
				Log.d(TAG, "isNeedTurnOffService =" + needTurnOffService);
			}
			// A show arriving during a hide cancels the hide animation, whose listener is removed
			// first, so onViewHidden does not run for it and the service is not stopped; showView
			// then replaces the view because the state is not HIDDEN.
			if (viewState == ViewState.HIDING) {
				Log.w(TAG, "SHOW called but ViewState was HIDING, canceling HIDE");
				cancelAnimation();
			}

			// Only set here and cleared in onDestroy, so a service instance that once showed this
			// app's own lock keeps the flag until it is destroyed.
			if (this.packageName != null && this.packageName.equals(getPackageName()))
				isOwnPackage = true;
			showView();
		}

		return START_NOT_STICKY;
	}

	/**
	 * Window type for the recovery dialogs: the overlay type on O and later; on API 22 to 25 the
	 * toast type when overlay drawing is not allowed; otherwise the system error type.
	 */
	private int getWindowType() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			hasOverlayPermission = SystemUtils.canDrawOverlays(this);
			if (!hasOverlayPermission) {
				return WindowManager.LayoutParams.TYPE_TOAST;
			}
		}
		return WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
	}

	private void showView() {
		Log.v(TAG, "called showView (mViewState=" + viewState + ")");
		// Cancelling first detaches the animation listener, so a half-run show or hide does not
		// later change viewState.
		if (viewState == ViewState.HIDING || viewState == ViewState.SHOWING)
			cancelAnimation();

		// A view already in the window is removed before a new one is added; errors, such as the
		// view not being attached, are only logged.
		if (viewState != ViewState.HIDDEN) {
			Log.w(TAG, "called showView but was not hidden");
			try {
				windowManager.removeView(lockView);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Needs startIntent to be set; both callers get here only after onStartCommand has stored
		// one. It rebuilds lockOptions and windowParams on every show.
		initFromIntent();
		// A fresh view hierarchy is inflated on each show, so the fields pointing into the old one
		// are replaced here.
		lockView = inflateRootView();
		try {
			windowManager.addView(lockView, windowParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Filled in after addView; loadBackgroundBitmap reads the display from the windowManager
		// set during inflation.
		setupViewContent();
		// SHOWING lasts until showViewAnimate ends, when onViewShown sets SHOWN.
		viewState = ViewState.SHOWING;
		showViewAnimate();
	}

	private void showViewAnimate() {
		Log.v(TAG, "called showViewAnimate (mViewState=" + viewState + ")");
		// Animates only when both the animation ID and the duration are non-zero; otherwise the
		// view counts as shown at once.
		if (lockOptions.showAnimationId != 0 && lockOptions.showAnimationMillis != 0) {
			showAnimation = AnimationUtils.loadAnimation(this, lockOptions.showAnimationId);
			showAnimation.setAnimationListener(new AnimationListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animation animation) {
					onViewShown();
				}
			});
			showAnimation.setDuration(lockOptions.showAnimationMillis);
			// Fill keeps the end state of the animation on rootView once it finishes.
			showAnimation.setFillEnabled(true);
			rootView.startAnimation(showAnimation);
		} else {
			onViewShown();
		}
	}

	private void onViewShown() {
		Log.v(TAG, "called onViewShown (mViewState=" + viewState + ")");
		// Dropping the finished animation lets cancelAnimation find nothing to cancel once the
		// view is shown.
		viewState = ViewState.SHOWN;
		showAnimation = null;
	}

	private Spass spass;

	private SpassFingerprint spassFingerprint;

	/**
	 * Failure count for this service instance; it is only ever incremented and is sent with each
	 * failure broadcast.
	 */
	private int incorrectTimes = 0;
	private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Successes unlock, failures shake the footer and vibrate; ACTION_ERROR is registered
			// but takes no branch here.
			if (intent == null) {
				return;
			}
			if (intent.getAction().equals(StartFingerprintActivity.ACTION_SUCCESS)) {
				unlock();
			} else if (intent.getAction().equals(StartFingerprintActivity.ACTION_FAIL)) {
				// update view to failed
				try {
					handleFingerprintFailure();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Builds the email recovery dialog. Send creates or reuses a reset code, emails it and then
	 * shows the code entry step. OK accepts either the stored recovery code or the reset code; on
	 * a match it hides the lock for the current package, flags that the next send must create a
	 * new code, and opens ChangePasswordActivity with options read from preferences.
	 */
	private Dialog createForgotPasswordDialog(final Context context) {
		final AppPreferences prefs = new AppPreferences(context);
		ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.DialogLockScreen);
		AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		builder.setPositiveButton(R.string.okay, null);
		builder.setNegativeButton(R.string.cancel, null);
		View view = inflater.inflate(R.layout.dialog_auth_email, null);
		builder.setView(view);
		((TextView) view.findViewById(R.id.tv_title)).setText(R.string.dialog_title_forgot_password);

		((TextView) view.findViewById(R.id.txtSupport)).setText(String.format(context.getResources().getString(R.string.any_question_contact_us_s), context.getResources().getString(R.string.application_email)));
		final TextView txtEmail = (TextView) view.findViewById(R.id.tv_email);
		final String email = prefs.getString(R.string.pref_key_authetication_email);
		final String recoveryCode = prefs.getString(R.string.pref_key_recovery_code);
		final Button btnSend = (Button) view.findViewById(R.id.btn_send_mail);
		// When no new code is due, an earlier emailed reset code is still valid, so the entry step
		// is shown without sending again.
		final boolean isCreateNewCode = prefs.getBoolean(R.string.pref_key_is_create_new_reset_code, R.bool.pref_def_is_create_new_reset_code);
		final LinearLayout layoutStep2 = (LinearLayout) view.findViewById(R.id.layoutStep2);
		if (!isCreateNewCode) {
			layoutStep2.setVisibility(View.VISIBLE);
		}
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
					// No active network: the button shows the no-network message and stays enabled
					// so the user can press again.
					if (activeNetwork == null) {
						if (btnSend != null)
							btnSend.setText(R.string.network_is_not_avaiable);
						return;
					}
					boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
					if (isConnected) {
						String resetCode;
						// A new code is created only when the flag is set, and the flag is cleared
						// at once, so repeated sends email the same code until one is used.
						if (isCreateNewCode) {
							resetCode = AppPreferences.generateResetCode(context);
							prefs.putValue(R.string.pref_key_reset_code, resetCode).apply();
							prefs.putValue(R.string.pref_key_is_create_new_reset_code, false).apply();
						} else {
							resetCode = prefs.getString(R.string.pref_key_reset_code);
						}
						emailSender = new EmailRecoverySender(context, email, resetCode);
						emailSender.send();
						emailSender.setCallback(new EmailRecoverySender.RecoveryCallback() {
							@Override
							public void onResult(final int result) {
								try {
									// Result 1 takes the sent path, which disables the button and
									// reveals the entry step; any other value re-enables the
									// button for a retry.
									if (result == 1) {
										emailAttempts++;
										if (emailAttempts < 1) {
											btnSend.setEnabled(true);
											btnSend.setText(context.getResources().getString(R.string.fail_press_to_retry));
										} else {
											btnSend.setText(serviceContext.getResources().getString(R.string.an_email_sent));
											btnSend.setEnabled(false);
											if (layoutStep2 != null) {
												layoutStep2.setVisibility(View.VISIBLE);
											}
										}
									} else {
										btnSend.setEnabled(true);
										btnSend.setText(context.getResources().getString(R.string.fail_press_to_retry));
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						// The button stays disabled with a sending label until the callback
						// reports a result.
						btnSend.setText(context.getResources().getString(R.string.sending));
						btnSend.setEnabled(false);

					} else {
						if (btnSend != null)
							btnSend.setText(R.string.network_is_not_avaiable);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		if (email != null) {
			try {
				char[] tmp = email.toCharArray();
				// Masks the characters between the first character and the one just before '@'.
				// Example: a local part of five characters, abcde, becomes a***e. With '@' at
				// index 2 or lower, or missing (index -1), the email is shown unmasked.
				int index = email.indexOf("@");
				if (index > 2) {
					for (int i = 1; i < index - 1; i++)
						tmp[i] = '*';
					txtEmail.setText(String.valueOf(tmp));
				} else {
					txtEmail.setText(email);
				}

			} catch (Exception e) {
				e.printStackTrace();
				txtEmail.setText("");
			}

		} else {
			// With no stored email, nothing can be sent, so the send button is disabled.
			txtEmail.setText("");
			btnSend.setEnabled(false);
		}
		final EditText text = (EditText) view.findViewById(R.id.et_auth_number);

		final AlertDialog dialog = builder.create();
		try {
			// The dialog belongs to a service with no activity window, so it needs a system window
			// type to show; a failure is only logged.
			dialog.getWindow().setType(getWindowType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The no-title feature has to be requested before the dialog is shown.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		// The buttons exist only after the dialog is shown. Replacing the positive button's click
		// listener here stops AlertDialog from dismissing on its own, so a wrong code can shake
		// the field while the dialog stays open.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// A stored recovery code is required; without one every entry is rejected
						// with a shake, even a matching reset code.
						if (text.getText() != null && recoveryCode != null) {
							String resetCode = prefs.getString(R.string.pref_key_reset_code);
							if (text.getText().toString().equals(recoveryCode) || text.getText().toString().equals(resetCode)) {
								dialog.dismiss();
								// Hides the lock for the package currently shown, through the same
								// timestamped hide path as other callers.
								startHideAction(context, packageName);
								prefs.putValue(R.string.pref_key_is_create_new_reset_code, true).apply();

								final Intent intent = new Intent(context, ChangePasswordActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								LockOptions options = new LockOptions(context);
								intent.putExtra(LockService.EXTRA_OPTIONS, options);
								context.startActivity(intent);
							} else {
								shakeView(LockService.this.serviceContext, text, 2f, 0);
							}
						} else {
							shakeView(LockService.this.serviceContext, text, 2f, 0);
						}
					}
				});
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						dialog.dismiss();
					}
				});
			}
		});

		return dialog;
	}

	/***************** Handle finger print ******************************************************/
	private final static int MESSAGE_RETRY_FINGERPRINT = 1001;
	private EmailRecoverySender emailSender;
	/**
	 * Counts send results of 1 for the dialog's lifetime in this service; it is compared just
	 * after being incremented.
	 */
	private int emailAttempts = 0;

	/**
	 * Carries no action, so onStartCommand treats it as a show request for packageName.
	 */
	public static Intent newIntent(final Context context, final String packageName) {
		final Intent intent = new Intent(context, LockService.class);
		intent.putExtra(EXTRA_TARGET_PACKAGE, packageName);
		return intent;
	}

	/**
	 * Started as a foreground service so the intent is delivered on O and later, where onCreate
	 * calls startForeground.
	 */
	public static void startForceHide(final Context context, final boolean isMyPackage) {
		final Intent intent = new Intent(context, LockService.class);
		intent.setAction(ACTION_FORCE_HIDE);
		intent.putExtra(EXTRA_IS_MY_PACKAGE, isMyPackage);
		ContextCompat.startForegroundService(context, intent);
	}

	private void showPopupMenu(View v, boolean isSuper) {

		// The anchor is marked selected while the menu is open, and the dismiss listener clears
		// it; isSuper decides which of the two recovery items is visible.
		ContextThemeWrapper themedContext = new ContextThemeWrapper(LockService.this, R.style.MyPopupMenu);
		final PopupMenu popup = new PopupMenu(themedContext, v);
		final View anchor = v;
		v.setSelected(true);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_locker_more, popup.getMenu());
		final MenuItem forgotPassword = popup.getMenu().findItem(R.id.action_forgot_password);
		final MenuItem superForgotPassword = popup.getMenu().findItem(R.id.action_super_forgot_password);
		if (!isSuper) {
			forgotPassword.setVisible(true);
			superForgotPassword.setVisible(false);
		} else {
			forgotPassword.setVisible(false);
			superForgotPassword.setVisible(true);
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.action_forgot_password:
					showForgotPasswordDialog();
					break;
				case R.id.action_super_forgot_password:
					showSuperForgotPasswordDialog();
					break;
				}
				return true;
			}
		});
		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu menu) {
				anchor.setSelected(false);
			}
		});
		popup.show();
	}

	private void showForgotPasswordDialog() {
		createForgotPasswordDialog(this).show();
	}

	/**
	 * Connects keypad events to passwordTextView and verifyPassword; each callback checks for a
	 * null passwordTextView because onDestroy clears it.
	 */
	private class LockPasswordListener implements PasswordView.PasswordListener {

		@Override
		public void onPasswordStarted() {
		}

		@Override
		public void onPasswordEntered(final String digit) {
			if (passwordTextView == null) {
				return;
			}

			// Example with passwordLength 4: digits 1 to 4 are appended and each is checked, so a
			// correct entry unlocks on the fourth digit. A fifth press finds size 4 >= 4, reports
			// a failure (size above 1) and clears, and the fifth digit itself is dropped.
			final int passwordSize = passwordTextView.getInputLength();

			if (passwordSize >= passwordLength) {
				if (footerTextView != null && passwordSize > 1) {
					reportAccessFailure();
				}
				passwordTextView.clear();
			} else {
				final char digitChar = digit.charAt(0);
				passwordTextView.append(digitChar);
				verifyPassword(false);
			}
		}

		@Override
		public void onPasswordDeleted() {
			if (passwordTextView != null)
				passwordTextView.deleteLast();
		}

		@Override
		public void onPasswordError() {
			if (passwordTextView != null)
				passwordTextView.setError(true);
		}

		@Override
		public void onPasswordReset() {
		}

		@Override
		public void onPasswordSubmitted() {
			// The OK button runs the same check as each digit press.
			verifyPassword(true);
		}

		@Override
		public void onPasswordCancelled() {
		}

	}

	/**
	 * Incoming-call locks cannot be left this way. With the widget switch active, the view hides
	 * at once without going home. With animate false, as for Back or Home, the home screen is
	 * launched and the view hides only when hideOnHome is set. Otherwise goHome is passed on as
	 * hideView's animate flag.
	 */
	private void exitLock(final boolean animate, final boolean goHome) {
		if (isIncomingCall) {
			return;
		}
		if (needTurnOffService) {
			hideView(false);
		} else {
			if (!animate) {
				final Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startMain);
				Log.e(TAG, "ACTION_MAIN ");
				// Without hideOnHome the overlay stays in place after the home screen is launched.
				if (lockOptions != null && lockOptions.hideOnHome) {
					hideView(true);
				}
			} else {
				hideView(goHome);
			}
		}
	}

	/**
	 * The PIN dots go into infoLayout and the keypad into lockViewGroup. patternView is cleared so
	 * pattern callbacks return early. lockType is set to 1 to record the lock view that is shown.
	 */
	private boolean showPasswordView() {
		lockViewGroup.removeAllViews();
		patternView = null;

		final LayoutInflater inflater = LayoutInflater.from(this);
		final LinearLayout textViewLayout = (LinearLayout) inflater.inflate(R.layout.view_lock_number_textview, null);
		passwordTextView = (PasswordTextView) textViewLayout.findViewById(R.id.passwordTextView);
		infoLayout.addView(textViewLayout);

		passwordView = (PasswordView) inflater.inflate(R.layout.view_lock_number, null);
		lockViewGroup.addView(passwordView);
		passwordView.setListener(passwordListener);
		passwordView.setOkButtonVisibility(View.VISIBLE);
		passwordView.setRandomPasswordKey(lockOptions.randomKeys);
		passwordView.setTactileFeedbackEnabled(lockOptions.tactileFeedback);

		// Example: a stored password of 1234 with a time password on gives 4 + 4 = 8 digits.
		passwordLength = lockOptions.password.length();

		if (lockOptions.timePassword) {// time password length
			passwordLength += 4;// hour + minute
		}
		passwordTextView.setup(passwordLength, lockOptions.passwordStyle);

		passwordView.setSwitchButtons(true);

		passwordView.setButtonStyle(lockOptions.style);
		passwordView.setVisibility(View.VISIBLE);
		// 1: password lock
		lockOptions.lockType = 1;
		return true;
	}

	/**
	 * Inflates straight into lockViewGroup and clears passwordView; the pattern listener reaches
	 * checkPattern each time a pattern is completed.
	 */
	private boolean showPatternView() {
		lockViewGroup.removeAllViews();
		passwordView = null;

		final LayoutInflater inflater = LayoutInflater.from(this);
		inflater.inflate(R.layout.view_lock_pattern, lockViewGroup, true);

		patternView = (PatternView) lockViewGroup.findViewById(R.id.patternView);
		patternView.setOnPatternListener(patternListener);
		patternView.setTactileFeedbackEnabled(lockOptions.tactileFeedback);
		patternView.setInvisibleMode(lockOptions.invisiblePattern);
		patternView.setSize(lockOptions.patternSize);
		patternView.setPatternStyle(lockOptions.style);
		patternView.enableInput();
		patternView.setVisibility(View.VISIBLE);
		// 2: pattern lock
		lockOptions.lockType = 2;
		return true;
	}

	/**
	 * Order: background, app info task, container margin, ads, lock view, more button,
	 * fingerprint. An OutOfMemoryError or exception while loading the background ends the method
	 * early, so none of the later steps run for that show.
	 */
	private void setupViewContent() {
		try {
			final long start = System.currentTimeMillis();
			loadBackgroundImage();

			final long time = System.currentTimeMillis() - start;
			Log.d("LockerPerformance", "Time load background = " + time);

		} catch (final OutOfMemoryError e) {
			Log.w(TAG, "OutOfMemoryError setting background");
			return;
		} catch (final Exception e) {
			Log.w(TAG, "Exception");
			return;
		}

		// Runs on a background thread; icon, label and caller details are applied in its
		// onPostExecute.
		SystemUtils.executeTask(new AppInfoLoadTask(), (Void[]) null);
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The window is full-screen and laid out in the whole screen, so the top margin keeps the
		// content below the status bar.
		params.topMargin = SystemUtils.getStatusBarHeight(this);
		containerView.setLayoutParams(params);

		showAds();

		// A lockType other than 1 or 2 leaves lockViewGroup without an entry view.
		switch (lockOptions.lockType) {
		case 1:
			showPasswordView();
			break;
		case 2:
			showPatternView();
			break;
		}

		moreButton.setVisibility(View.VISIBLE);
		// Set more button image
		final Drawable normal = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_more_locker, null);
		moreButton.setImageDrawable(normal);
		// The fingerprint setup runs in a background task; if it fails, the task turns fingerprint
		// off in the options and resets the footer text.
		if (lockOptions.fingerprint) {
			Log.d(TAG, "options.fingerPrint = " + lockOptions.fingerprint);
			SystemUtils.executeTask(new FingerprintCheckTask(), (Void[]) null);
		}
	}

	private void showAds() {
		// Ads load only when the stored time_show_locker value is at least 10, isSignatureValid
		// returns false and dont_show_ads is not set.
		if (configStore.getLong("time_show_locker") < 10) {
			return;
		}
		if (!SystemUtils.isSignatureValid(serviceContext)) {
			if (configStore != null) {
				if (configStore.getBoolean("dont_show_ads")) {
					return;
				}
			}
			adContainer = (LinearLayout) lockView.findViewById(R.id.lock_ad_container);

			adContainer.setVisibility(View.VISIBLE);
			// A previous manager is paused and destroyed before a new one is created, so only one
			// manager is live at a time.
			if (adManager != null) {
					adManager.pause();
					adManager.destroy();
			}
			adManager = new AdManager(this, adContainer);
			adManager.load();
			adManager.show();
		}
	}

	private AdPreferences configStore;

	/**
	 * Options come from the intent extra when present, otherwise from a LockOptions built from
	 * this context. AppLockService is bound only for packages other than this app and only from
	 * NOT_BOUND. Flags 0 omit BIND_AUTO_CREATE, so the binding connects only if that service is
	 * already running. Returns false, changing nothing, when no show intent has been stored.
	 */
	private boolean initFromIntent() {
		if (startIntent == null) {
			return false;
		}

		/* Read required options */
		lockOptions = startIntent.hasExtra(EXTRA_OPTIONS) ? (LockOptions) startIntent.getSerializableExtra(EXTRA_OPTIONS)
				: new LockOptions(this);
		prefs = new AppPreferences(this);

		packageName = startIntent.getStringExtra(EXTRA_TARGET_PACKAGE);

		if (!getPackageName().equals(packageName)) {
			final Intent serviceIntent = new Intent(this, AppLockService.class);

			if (serviceState == ServiceState.NOT_BOUND) {
				Log.v(TAG, "Binding service (mServiceState=" + serviceState + ")");
				serviceState = ServiceState.BINDING;
				bindService(serviceIntent, serviceConnection, 0);
			} else {
				Log.v(TAG, "Not binding service in afterInflate (mServiceState=" + serviceState + ")");
			}
		}

		// Window params are rebuilt on each show so the type follows the current overlay
		// permission and the incoming-call state.
		createWindowParams();
		windowParams.screenOrientation = getScreenOrientation();
		return true;
	}

	/**
	 * Every variant is full-screen, laid out in the whole screen, not touch-modal and translucent;
	 * only the window type differs. On API 22 to 25 without overlay permission the toast type is
	 * returned before the incoming-call check, so that case never gets the system error type.
	 */
	private void createWindowParams() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
		} else {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
				hasOverlayPermission = SystemUtils.canDrawOverlays(this);
				if (!hasOverlayPermission) {
					windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_TOAST, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
					return;
				}
			}

			windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);

			// Before O, an incoming-call lock replaces the phone type with the system error type.
			if (isIncomingCall) {
				windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
						PixelFormat.TRANSLUCENT);
			}
		}
	}

	private class LockPatternListener implements PatternView.PatternListener {

		@Override
		public void onPatternStarted() {
		}

		@Override
		public void onPatternCleared() {
			// onDestroy or showPasswordView may have cleared patternView, so late callbacks are
			// ignored.
			if (patternView == null) {
				return;
			}
			patternView.clearPattern();
			patternView.setDisplayMode(PatternView.PatternDisplayMode.Correct);
		}

		@Override
		public void onPatternDetected(final List<PatternView.PatternCell> pattern) {
			// Every completed pattern is checked; progress updates are ignored.
			checkPattern();
		}

		@Override
		public void onPatternProgress(final List<PatternView.PatternCell> progressPattern) {
		}

	}

	@SuppressLint("InlinedApi")
	private static int getLandscapeOrientation() {
		// The sensor-landscape constant exists only from Gingerbread; older versions get fixed
		// landscape.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else {
			return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		}
	}

	/**
	 * Lifecycle of the overlay; showView, hideView and cancelAnimation branch on it to handle
	 * commands that arrive mid-animation.
	 */
	private enum ViewState {
		SHOWING, SHOWN, HIDING, HIDDEN,
	}

	/**
	 * UNBINDING is set when the connection is lost; binding is attempted again only from
	 * NOT_BOUND.
	 */
	private enum ServiceState {
		NOT_BOUND, BINDING, BOUND, UNBINDING,
	}

	/**
	 * Empty Animation.AnimationListener methods, so callers override only what they need.
	 */
	public static abstract class AnimationListenerAdapter implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(final Animation animation) {
		}

		@Override
		public void onAnimationRepeat(final Animation animation) {
		}

		@Override
		public void onAnimationStart(final Animation animation) {
		}

	}

	private void verifyPassword(boolean fromOKButton) {
		// A mismatch returns silently; failures for PIN entry are reported when the entry
		// overflows in onPasswordEntered.
		final String lastInputPassword = passwordTextView.getText();
		if (!lockOptions.timePassword) {// normal password
			if (!lastInputPassword.equals(lockOptions.password)) {
				return;
			}

		} else if (lockOptions.timePassword) {
			final Calendar calendar = Calendar.getInstance();
			int hour;
			// In 24-hour mode the hour is 0 to 23. In 12-hour mode HOUR gives 0 to 11 and 0
			// becomes 12, so 0:30 and 12:30 both give 12.
			if (DateFormat.is24HourFormat(this)) {
				hour = calendar.get(Calendar.HOUR_OF_DAY);
			} else {
				hour = calendar.get(Calendar.HOUR);
				if (hour == 0) {
					hour = 12;
				}
			}
			final int minute = calendar.get(Calendar.MINUTE);

			// Worked number for a time password: with a stored password "1234" and a 12-hour
			// clock at 0:05, the expected input is "1234" + "12" + "05" = "12341205". The hour and
			// minute are always padded to two digits each, which is why the entry length grows by
			// exactly 4.
			String passwordInput = lockOptions.password + SystemUtils.formatTwoDigits(hour)
					+ SystemUtils.formatTwoDigits(minute);
			if (!passwordInput.equals(lastInputPassword)) {
				return;
			}
		}

		unlock();
	}

	private class FingerprintCheckTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(final Void... params) {
			// The Spass SDK is tried first. If initSpass throws, the platform fingerprint API is
			// used instead, except for the system UI lock, which returns 1. If that also throws,
			// the fingerprint preference is switched off and 1 is returned. A result of 1 makes
			// onPostExecute turn fingerprint off for this lock.
			try {
				initSpass();
			} catch (Exception e1) {
				e1.printStackTrace();
				try {

					if ("com.android.systemui".equals(packageName)) {
						return 1;
					}
					startFingerprintAuth();

				} catch (Exception e) {
					e1.printStackTrace();
					AppPreferences prefs = new AppPreferences(serviceContext);
					prefs.putValue(R.string.pref_key_finger_print, false).apply();
					return 1;
				}
			}
			return 0;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);
			// Result 0, including a successful Spass setup, leaves the footer unchanged.
			if (result != 1) {
				return;
			}
			try {
				String msg = "";
				if (lockOptions != null) {
					lockOptions.fingerprint = false;//disable it onError
					if (!lockOptions.customMessage) {
						msg = lockOptions.getFooterMessage(serviceContext, lockOptions.customMessage);
					} else {
						if (prefs != null) {
							msg = prefs.getString(R.string.pref_key_lock_message);
						}
					}
				}
				// An empty or null message leaves the footer text as it was.
				if (footerTextView != null && msg != null && msg.length() > 0) {
					footerTextView.setText(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Needs fingerprint hardware and at least one enrolled finger; otherwise the fingerprint
	 * preference is switched off. For this app's own lock, authentication runs in-process through
	 * authCallback. For other apps, StartFingerprintActivity is started, and its result comes back
	 * through lockReceiver.
	 */
	private void startFingerprintAuth() {
		FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(this);

		if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
			// A CancellationSignal stays cancelled once cancel is called, so a new one is needed
			// before authenticating again.
			if (cancellationSignal.isCanceled()) {
				cancellationSignal = new CancellationSignal();
			}
			if (isOwnPackage) {
				fingerprintManager.authenticate(null, 0, cancellationSignal, authCallback, null);
			} else {
				Intent intent = new Intent(serviceContext, StartFingerprintActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				serviceContext.startActivity(intent);
			}
		} else {
			AppPreferences prefs = new AppPreferences(this);
			prefs.putValue(R.string.pref_key_finger_print, false).apply();
		}
	}

	/**
	 * Cancelled in onDestroy to stop an in-process authentication.
	 */
	private CancellationSignal cancellationSignal = new CancellationSignal();
	/**
	 * In-process fingerprint callbacks: a failure shakes the footer and vibrates, a success
	 * unlocks, and errors are passed to the superclass only.
	 */
	private final FingerprintManagerCompat.AuthenticationCallback authCallback = new FingerprintManagerCompat.AuthenticationCallback() {
		@Override
		public void onAuthenticationError(int errMsgId, CharSequence errString) {
			super.onAuthenticationError(errMsgId, errString);
		}

		@Override
		public void onAuthenticationFailed() {
			try {
				handleFingerprintFailure();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onAuthenticationSucceeded(final FingerprintManagerCompat.AuthenticationResult result) {
			// update view to success
			unlock();
		}
	};

	private void handleFingerprintFailure() {
		// Needs the footer to be present; the 30 ms vibration marks each failed attempt.
		if (footerTextView != null) {
			reportAccessFailure();
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			if (vibrator != null) {
				vibrator.vibrate(30);
			}
		}
	}

	/**
	 * Set by identifyListener.onFinished for some statuses; onCompleted then schedules a restart
	 * of identification.
	 */
	private boolean retryFingerprint = false;
	/**
	 * Guards against starting a second identification while one is running; the listener clears
	 * it.
	 */
	private boolean identifying = false;

	/**
	 * Bound to the looper of the thread that constructs the service; a retry message restarts
	 * identification.
	 */
	Handler retryHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(final Message msg) {
			if (msg.what == MESSAGE_RETRY_FINGERPRINT) {
				startIdentify();
			}
			return false;
		}
	});

	private void initSpass() throws SsdkUnsupportedException {
		// The Spass instance is kept across calls. initialize is declared to throw
		// SsdkUnsupportedException, which FingerprintCheckTask catches to switch to the platform
		// API. Identification starts only when the feature is enabled and a finger is registered.
		if (spass == null) {
			spass = new Spass();
		}
		spass.initialize(this);
		if (spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT)) {
			spassFingerprint = new SpassFingerprint(this);
			if (spassFingerprint.hasRegisteredFinger()) {
				startIdentify();
			}
		}
	}

	private void startIdentify() {
		// Identification already in progress
		if (identifying) {
			return;
		}

		// Returns without starting when the SDK object or the listener is missing.
		if (spassFingerprint == null)
			return;
		if (identifyListener == null)
			return;
		try {
			identifying = true;
			spassFingerprint.startIdentify(identifyListener);
		} catch (SpassInvalidStateException ise) {
			ise.printStackTrace();
			// SpassInvalidStateException shows the too-many-tries message instead of retrying.
			Toast.makeText(LockService.this, R.string.finger_print_message_max_try_time, Toast.LENGTH_LONG).show();
		} catch (IllegalStateException e) {
			try {
				// For IllegalStateException, any running identification is cancelled and a single
				// retry is scheduled in 1000 ms, replacing one already queued.
				spassFingerprint.cancelIdentify();
			} catch (IllegalStateException ee) {
				ee.printStackTrace();
			}
			if (retryHandler.hasMessages(MESSAGE_RETRY_FINGERPRINT)) {
				retryHandler.removeMessages(MESSAGE_RETRY_FINGERPRINT);
			}
			final Message msg = retryHandler.obtainMessage();
			msg.what = MESSAGE_RETRY_FINGERPRINT;
			retryHandler.sendMessageDelayed(msg, 1000);
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @see LockService#startIdentify()
	 */
	private SpassFingerprint.IdentifyListener identifyListener = new SpassFingerprint.IdentifyListener() {
		// Status 0 unlocks and drops pending retries. Statuses 12 and 16 report a failure with a
		// 200 ms vibration and mark a retry. Status 4 only marks a retry. Other statuses do
		// nothing. The retry itself is scheduled in onCompleted.
		@Override
		public void onFinished(int eventStatus) {
			identifying = false;
			if (eventStatus == 0) {
				if (retryHandler.hasMessages(MESSAGE_RETRY_FINGERPRINT)) {
					retryHandler.removeMessages(MESSAGE_RETRY_FINGERPRINT);
				}
				unlock();
			} else if (eventStatus == 12 || eventStatus == 16) {
				retryFingerprint = true;
				if (footerTextView != null) {
					reportAccessFailure();
					Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					if (vibrator != null) {
						vibrator.vibrate(200);
					}
				}
			} else if (eventStatus == 4) {
				retryFingerprint = true;
			}
		}

		@Override
		public void onReady() {

		}

		@Override
		public void onStarted() {

		}

		@Override
		public void onCompleted() {
			identifying = false;
			// A marked retry restarts identification 100 ms later, replacing any queued retry, so
			// the sensor keeps listening after a miss.
			if (retryFingerprint) {
				retryFingerprint = false;
				if (retryHandler.hasMessages(MESSAGE_RETRY_FINGERPRINT)) {
					retryHandler.removeMessages(MESSAGE_RETRY_FINGERPRINT);
				}
				final Message msg = retryHandler.obtainMessage();
				msg.what = MESSAGE_RETRY_FINGERPRINT;
				retryHandler.sendMessageDelayed(msg, 100);
			}
		}

	};

	/**
	 * Loads application information and refreshes the appIcon
	 */
	private class AppInfoLoadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Picks the icon and label by package: the phone app's icon for incoming calls, a fixed
		 * widget icon, the system UI, or the locked app's own info. For calls it also looks up the
		 * contact's name and photo. Any exception is logged and leaves the fields as they were.
		 */
		@Override
		protected Void doInBackground(final Void... params) {
			try {
				/* Load application information to display on lock screen */
				if ("vnnewsolutions.android.imcommingcall".equals(packageName)) {

					applicationInfo = SystemUtils.getAppInfo("com.android.phone", serviceContext);
					appIcon = applicationInfo.loadIcon(getPackageManager());
					appLabel = getResources().getString(R.string.incomming_call);

				} else if ("vnnewsolutions.android.widgetswitch".equals(packageName)) {

					appIcon = ContextCompat.getDrawable(serviceContext, R.drawable.ic_widget_lock_on);
					appLabel = getResources().getString(R.string.application_name);

				} else if ("com.android.systemui".equals(packageName)) {
					applicationInfo = SystemUtils.getAppInfo(packageName, serviceContext);
					appIcon = applicationInfo.loadIcon(getPackageManager());
					appLabel = getResources().getString(R.string.applist_app_sysui);
				} else {
					applicationInfo = SystemUtils.getAppInfo(packageName, serviceContext);
					appIcon = applicationInfo.loadIcon(getPackageManager());
					appLabel = applicationInfo.loadLabel(getPackageManager()).toString();
				}
				if (isIncomingCall) {
					String[] projection = new String[] {
							ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID
					};

					// The number is URI-encoded so characters such as '+' form a valid path
					// segment in the phone lookup.
					Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
							Uri.encode(callerNumber));
					final Cursor cursor = serviceContext.getContentResolver().query(contactUri, projection, null, null, null);

					// With no match, the caller is shown under the unknown-number label and no
					// photo is loaded.
					if (cursor != null && cursor.moveToFirst()) {
						String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
						callerName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
						Uri contactContentUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
								Long.parseLong(contactId));
						InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(serviceContext.getContentResolver(), contactContentUri);
						if (photoDataStream != null) {
							contactPhoto = BitmapFactory.decodeStream(photoDataStream);
							photoDataStream.close();
						}
					} else {
						callerName = serviceContext.getResources().getString(R.string.unknow_number);
					}
					if (cursor != null) {
						cursor.close();
					}
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// Runs on the UI thread; for calls, the contact photo takes the place of the app icon,
			// which is used only when there is no photo.
			super.onPostExecute(result);
			try {

				if (isIncomingCall) {
					callerLayout.setVisibility(View.VISIBLE);
					callerNameView.setText(callerName);
					callerNumberView.setText(SystemUtils.formatPhoneNumber(callerNumber));
					if (contactPhoto != null) {
						appIconView.setImageBitmap(contactPhoto);
					} else if (appIcon != null) {
						SystemUtils.setBackgroundCompat(appIconView, appIcon);
					}

				} else {
					if (appIcon != null) {
						SystemUtils.setBackgroundCompat(appIconView, appIcon);
					}
				}

				// The title shows the loaded label only when showAppName is on.
				if (lockOptions.showAppName) {
					titleTextView.setVisibility(View.VISIBLE);
					titleTextView.setText(appLabel);
				} else {
					titleTextView.setVisibility(View.GONE);
				}

				Animation fadeInAnimation = AnimationUtils.loadAnimation(serviceContext,
						R.anim.fade_in);
				fadeInAnimation.setDuration(300);
				fadeInAnimation.setFillEnabled(false);

				// Run after appLabel is loaded, because the footer text puts the label in place of
				// %s.
				refreshFooter(lockOptions.fingerprint);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * The message comes from the options, or from the stored custom message when customMessage is
	 * on. Example: "Enter PIN for %s" with label Camera shows "Enter PIN for Camera". The
	 * fingerprint icon appears at the start of the footer only when fingerprint is on and the
	 * message is not custom, and only on API 17 and later.
	 */
	private void refreshFooter(final boolean isFingerprint) {
		if (lockOptions == null) {
			return;
		}
		if (footerTextView == null) {
			return;
		}

		lockOptions.fingerprint = isFingerprint;
		String footerMessage = "";
		if (!lockOptions.customMessage) {
			footerMessage = lockOptions.getFooterMessage(serviceContext, lockOptions.customMessage);
		} else {
			footerMessage = prefs.getString(R.string.pref_key_lock_message);
		}

		if (!TextUtils.isEmpty(footerMessage)) {
			footerTextView.setVisibility(View.VISIBLE);
			footerTextView.setText(footerMessage.replace("%s", appLabel));
		} else {
			footerTextView.setVisibility(View.GONE);
		}

		if (isFingerprint && !lockOptions.customMessage) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Drawable fingerprint = getResources().getDrawable(R.drawable.ic_fingerprint);
				footerTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(fingerprint, null, null, null);
			}
		} else {
			footerTextView.setCompoundDrawables(null, null, null, null);
		}

	}

	/**
	 * Decodes the custom background at full screen size (quality 1) off the UI thread. The swap is
	 * posted to mainHandler, after which the low-resolution preview from loadScaledBackground is
	 * recycled. If the swap fails, the default image is shown.
	 */
	private class BackgroundLoadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(final Void... params) {
			try {
				backgroundBitmap = loadBackgroundBitmap(1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			try {
				if (backgroundBitmap != null) {
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							try {
								backgroundView.setImageBitmap(backgroundBitmap);
								backgroundOverlayView.setVisibility(View.VISIBLE);
								ViewCompat.setAlpha(backgroundOverlayView, lockOptions.overlayAlpha / 100f);
								if (scaledBitmap != null) {
									scaledBitmap.recycle();
									scaledBitmap = null;
								}
							} catch (Exception e) {
								e.printStackTrace();
								if (backgroundView != null) {
									backgroundView.setImageResource(R.drawable.bg_locker_default);
								}
							}
						}
					});

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void cancelAnimation() {
		// The listener is detached before cancel, because cancelling an Animation calls its end
		// callback, which would otherwise run onViewHidden or onViewShown.
		Log.v(TAG, "called hideViewCancel (mViewState=" + viewState + ")");
		if (viewState == ViewState.HIDING) {
			if (hideAnimation != null) {
				hideAnimation.setAnimationListener(null);
				hideAnimation.cancel();
				hideAnimation = null;
			}
		} else if (viewState == ViewState.SHOWING) {
			if (showAnimation != null) {
				showAnimation.setAnimationListener(null);
				showAnimation.cancel();
				showAnimation = null;
			}
		}
	}

	/**
	 * Broadcasts the on or off action to WidgetStartStopService so the widget shows the lock
	 * state.
	 */
	private void sendWidgetToggle(final boolean active) {
		final Intent setWidgetStartStopIntent = new Intent(LockService.this, WidgetStartStopService.class);

		// Toggle widget
		final String action = (active ? WidgetStartStopService.updateOnAction
				: WidgetStartStopService.updateOffAction);
		setWidgetStartStopIntent.setAction(action);
		sendBroadcast(setWidgetStartStopIntent);
	}

	private void unlock() {
		// A success broadcast is sent before the package-specific steps run.
		reportAccessSuccess();

		if ("vnnewsolutions.android.widgetswitch".equals(packageName)) {
			// Turning the lock off through the widget writes the lock status as false with a
			// synchronous commit, then stops AppLockService and switches the widget to off.
			if (needTurnOffService) {

				SharedPreferences preferences = getSharedPreferences("com.gmsolution.fastapplocker.prefs.default", MODE_PRIVATE);
				final SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(getResources().getString(R.string.pref_key_lock_status), false);
				editor.commit();

				AppLockService.stopService(this, AppLockService.class);
				Toast.makeText(this, getResources().getString(R.string.service_stopped), Toast.LENGTH_SHORT).show();

				sendWidgetToggle(false);
			}
		} else if ("vnnewsolutions.android.imcommingcall".equals(packageName)) {
			// Clearing the flag first is what lets exitLock, called at the end of this method,
			// hide the call lock.
			isIncomingCall = false;
		}

		// Only a completed binding can report the unlocked package; while binding is still in
		// progress this is only logged.
		if (serviceState == ServiceState.BOUND) {
			appLockService.unlockPackage(packageName);
		} else {
			Log.w(TAG, "Not bound to lockservice (mServiceState=" + serviceState + ")");
		}

		exitLock(true, true);
	}

	/* Layout helpers */
	private int getScreenOrientation() {
		// Maps the stored orientation value to an ActivityInfo constant for the window; an
		// unrecognised or null value gives UNSPECIFIED.
		final int screenOrientation;

		final String pOrientationPortrait = getString(R.string.pref_val_orientation_portrait);
		final String pOrientationAuto = getString(R.string.pref_val_orientation_auto_rotate);
		final String pOrientationLandscape = getString(R.string.pref_val_orientation_landscape);

		if (pOrientationPortrait.equals(lockOptions.orientation)) {
			screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if (pOrientationLandscape.equals(lockOptions.orientation)) {
			screenOrientation = getLandscapeOrientation();
		} else if (pOrientationAuto.equals(lockOptions.orientation)) {
			screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		} else {
			screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}

		return screenOrientation;
	}

	private void hideView(final boolean animate) {
		Log.v(TAG, "called hideView (mViewState=" + viewState + ")");
		// A hide while already hiding or hidden goes straight to onViewHidden, which removes any
		// view still present and stops the service.
		if (viewState == ViewState.HIDING || viewState == ViewState.HIDDEN) {
			Log.w(TAG, "called hideView not hiding (mViewState=" + viewState + ")");
			onViewHidden();
			return;
		}

		// A show animation still running is cancelled so its end callback cannot set SHOWN after
		// the hide starts.
		if (viewState == ViewState.SHOWING)
			cancelAnimation();

		viewState = ViewState.HIDING;
		hideViewAnimate(animate);
	}

	private void hideViewAnimate(final boolean animate) {
		// Example: with hideAnimationMillis 300, the 250 ms start offset delays the exit, so the
		// view is removed about 550 ms after the hide begins.
		Log.v(TAG, "called hideViewAnimate (mViewState=" + viewState + ")");
		// Apply the exit animation if animations are enabled
		// Without options there is no animation to read, so the view is removed at once.
		if (lockOptions == null) {
			// Runs the same removal as the animated path, so the service still stops.
			onViewHidden();
			return;
		}

		if (!animate || lockOptions.hideAnimationId == 0 || lockOptions.hideAnimationMillis == 0) {
			onViewHidden();
			return;
		}

		hideAnimation = AnimationUtils.loadAnimation(this, lockOptions.hideAnimationId);
		hideAnimation.setDuration(lockOptions.hideAnimationMillis);
		hideAnimation.setFillEnabled(true);
		hideAnimation.setDetachWallpaper(false);
		hideAnimation.setStartOffset(250);
		hideAnimation.setAnimationListener(new AnimationListenerAdapter() {
			@Override
			public void onAnimationEnd(final Animation animation) {
				// Apply a short delay using post
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						// Posting runs onViewHidden after the animation callback has returned, and
						// that callback runs while rootView is being drawn.
						onViewHidden();
					}
				});
			}
		});
		rootView.startAnimation(hideAnimation);
	}

	private void onViewHidden() {
		// Removes the view only if it is not already hidden, then pauses ads and calls stopSelf,
		// which ends the service until the next start intent.
		Log.e(TAG, "onViewHidden () ");
		Log.v(TAG, "called onViewHidden (mViewState=" + viewState + ")");
		if (viewState != ViewState.HIDDEN) {
			viewState = ViewState.HIDDEN;

			// The view is made invisible before removal, so it does not stay drawn if removeView
			// throws.
			lockView.setVisibility(View.INVISIBLE);

			try {
				windowManager.removeView(lockView);
			} catch (final Exception e) {
				e.printStackTrace();
			}

		}
		hideAnimation = null;

		if (adManager != null) {
			adManager.pause();
		}

		stopSelf();
	}

	private View inflateRootView() {
		Log.v(TAG, "called inflateRootView (mViewState=" + viewState + ")");
		// The theme is set before inflating so the layout resolves against LockActivityTheme; new
		// listener objects are created for each inflated view.
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		final LayoutInflater inflater = LayoutInflater.from(this);
		setTheme(R.style.LockActivityTheme);
		final View rootView = inflater.inflate(R.layout.layout_alias_locker, null);
		this.rootView = (RelativeLayout) rootView.findViewById(R.id.lock_root_view);
		containerView = (RelativeLayout) rootView.findViewById(R.id.lock_container);
		backgroundView = (ImageView) rootView.findViewById(R.id.lock_iv_background);
		backgroundOverlayView = (ImageView) rootView.findViewById(R.id.lock_iv_background_overlay);
		backgroundOverlayView.setVisibility(View.GONE);

		// The key listener and focusability let Back key events reach onKey.
		rootView.setOnKeyListener(this);
		rootView.setFocusable(true);
		rootView.setFocusableInTouchMode(true);

		appInfoLayout = (LinearLayout) rootView.findViewById(R.id.appInfo);
		callerLayout = (LinearLayout) rootView.findViewById(R.id.layout_caller);
		callerNameView = (TextView) rootView.findViewById(R.id.txtCallerName);
		callerNumberView = (TextView) rootView.findViewById(R.id.txtCallerNumber);

		infoLayout = (LinearLayout) rootView.findViewById(R.id.lock_info_linear);
		titleTextView = (TextView) rootView.findViewById(R.id.lock_tv_title);
		footerTextView = (TextView) rootView.findViewById(R.id.lock_tv_footer);
		appIconView = (ImageView) rootView.findViewById(R.id.lock_iv_app_icon);
		lockViewGroup = (ViewGroup) rootView.findViewById(R.id.lock_lockview);
		moreButton = (ImageButton) rootView.findViewById(R.id.btnMore);
		moreButton.setOnClickListener(this);
		moreButton.setOnLongClickListener(this);
		passwordListener = new LockPasswordListener();
		patternListener = new LockPatternListener();
		return rootView;
	}

	public static void startHideAction(final Context context, final String packageName) {
		final Intent intent = new Intent(context, LockService.class);
		intent.setAction(ACTION_HIDE);
		// The current time lets onStartCommand order this hide against others.
		intent.putExtra(EXTRA_TIME, System.currentTimeMillis());
		intent.putExtra(EXTRA_TARGET_PACKAGE, packageName);
		ContextCompat.startForegroundService(context, intent);
	}

	/**
	 * Started as a foreground service so the show intent is delivered on O and later.
	 */
	public static void startLockService(Context context, final String packageName) {
		ContextCompat.startForegroundService(context, newIntent(context, packageName));
	}

	private void checkPattern() {
		if (patternView == null) {
			return;
		}

		// On a mismatch, the wrong pattern is shown for 600 ms and then cleared; a failure is
		// reported only when the pattern string is longer than one character.
		final String inputPattern = patternView.getPatternString();
		if (inputPattern.equals(lockOptions.pattern)) {
			unlock();
		} else {
			patternView.setDisplayMode(PatternView.PatternDisplayMode.Wrong);
			patternView.clearPatternDelayed(600L);

			if (footerTextView != null && inputPattern.length() > 1) {
				reportAccessFailure();
			}
		}
	}

	/**
	 * Connecting stores the AppLockService instance and sets BOUND. A disconnect sets UNBINDING,
	 * so unlock stops calling unlockPackage and initFromIntent does not bind again, while
	 * onDestroy still unbinds.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			Log.v(TAG, "Service bound (mServiceState=" + serviceState + ")");
			// We've bound to AppLockService, cast the IBinder and get
			// the service instance
			final AppLockService.LocalBinder localBinder = (AppLockService.LocalBinder) service;
			appLockService = localBinder.getService();
			serviceState = ServiceState.BOUND;
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			Log.v(TAG, "Unbound service (mServiceState=" + serviceState + ")");
			serviceState = ServiceState.UNBINDING;
		}
	};

	private void reportAccessFailure() {
		// Shakes the footer, then broadcasts the app label and the running failure count.
		shakeView(getApplicationContext(), footerTextView, 2f, 0);
		final Intent loggerIntent = new Intent("com.vnnewsolutions.intent.action.LOCKER_ACCESS_FAIL");
		loggerIntent.putExtra("app_name", appLabel);
		incorrectTimes++;
		loggerIntent.putExtra("incorrect_times", incorrectTimes);
		sendBroadcast(loggerIntent);
	}

	private void reportAccessSuccess() {
		final Intent loggerIntent = new Intent("com.vnnewsolutions.intent.action.LOCKER_ACCESS_SUCCESS");
		sendBroadcast(loggerIntent);
	}

	private boolean loadScaledBackground(final int quality) {
		// Shows a background decoded at 1/quality of the screen size. Example: a 1080x1920 screen
		// with quality 10 asks for 108x192. An overlayAlpha of 60 gives an overlay alpha of 0.6.
		// Returns false when no background is set, nothing is decoded, or an exception occurs.
		if (lockOptions.background == null) {
			return false;
		}
		try {
			scaledBitmap = loadBackgroundBitmap(quality);
			if (scaledBitmap == null) {
				return false;
			}
			backgroundView.setImageBitmap(scaledBitmap);
			backgroundOverlayView.setVisibility(View.VISIBLE);
			ViewCompat.setAlpha(backgroundOverlayView, lockOptions.overlayAlpha / 100f);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;

	}

	private Bitmap loadBackgroundBitmap(final int quality) {
		// Reads the file named background in the app's files directory; the screen size is divided
		// by quality using integer division before decoding.
		final File file = new File(getFilesDir(), "background");
		Point screenSize = SystemUtils.getScreenSize(windowManager.getDefaultDisplay());
		screenSize.x = screenSize.x / quality;
		screenSize.y = screenSize.y / quality;
		return BitmapUtils.decodeSampledBitmap(file, screenSize);
	}

	// TODO: too many nesting conditions
	private void loadBackgroundImage() {
		// Checks in a fixed order: the named flat colours, then a saved image, the system
		// wallpaper, blur, transparent, and finally the default image. A null
		// lockOptions.background matches none of them and gets the default image.
		if (backgroundView == null) {
			return;
		}

		final String pBgBlur = getString(R.string.pref_val_bg_blur);
		final String pBgBlue = getString(R.string.pref_val_bg_blue);
		final String pBgDarkBlue = getString(R.string.pref_val_bg_dark_blue);
		final String pBgGreen = getString(R.string.pref_val_bg_green);
		final String pBgPurple = getString(R.string.pref_val_bg_purple);
		final String pBgRed = getString(R.string.pref_val_bg_red);
		final String pBgOrange = getString(R.string.pref_val_bg_orange);
		final String pBgTurquoise = getString(R.string.pref_val_bg_turquoise);

		// Reset old background image
		backgroundView.setImageBitmap(null);

		if (pBgBlue.equals(lockOptions.background)) {
			backgroundView.setBackgroundColor(getResources().getColor(R.color.flat_blue));
		} else if (pBgDarkBlue.equals(lockOptions.background)) {
			backgroundView.setBackgroundColor(getResources().getColor(R.color.flat_dark_blue));
		} else if (pBgGreen.equals(lockOptions.background)) {
			backgroundView.setBackgroundColor(getResources().getColor(R.color.flat_green));
		} else if (pBgPurple.equals(lockOptions.background)) {
			backgroundView.setBackgroundColor(getResources().getColor(R.color.flat_purple));
		} else if (pBgRed.equals(lockOptions.background)) {
			backgroundView.setBackgroundColor(getResources().getColor(R.color.flat_red));
		} else if (pBgTurquoise.equals(lockOptions.background)) {
			backgroundView.setBackgroundColor(getResources().getColor(R.color.flat_turquoise));
		} else if (pBgOrange.equals(lockOptions.background)) {
			backgroundView.setBackgroundColor(getResources().getColor(R.color.flat_orange));
		} else {
			if (isSavedImageBackground()) {
				long start = System.currentTimeMillis();
				try {
					// Shows a low-resolution preview now while the full image loads in the
					// background; any exception falls back to the default image.
					loadCustomBackground();

				} catch (Exception e) {
					backgroundView.setImageResource(R.drawable.bg_locker_default);
					e.printStackTrace();
				}
				Log.d("BGPerformance", "Custom bg performance time = " + (System.currentTimeMillis() - start));

			} else {
				if (isSystemBackground()) {
					long start = System.currentTimeMillis();
					/* System wallpaper */
					try {
						// A failure while loading the wallpaper is ignored and leaves the
						// background empty.
						wallpaperDrawable = SystemUtils.getWallpaperDrawable(this);
						backgroundView.setImageDrawable(wallpaperDrawable);
						backgroundOverlayView.setVisibility(View.VISIBLE);
						ViewCompat.setAlpha(backgroundOverlayView, lockOptions.overlayAlpha / 100f);

					} catch (final Exception e) {
					}

					Log.e("BGPerformance", "Custom bg performance time = " + (System.currentTimeMillis() - start));
				} else if (pBgBlur.equals(lockOptions.background)) {
					long start = System.currentTimeMillis();
					try {
						applyBlurBackground();
					} catch (Exception e) {
						backgroundView.setImageResource(R.drawable.bg_locker_default);
						e.printStackTrace();
					}
					Log.e("BGPerformance", "Blur performance time = " + (System.currentTimeMillis() - start));
				} else if (isTransparentBackground()) {
					// Transparent
					backgroundOverlayView.setVisibility(View.VISIBLE);
					ViewCompat.setAlpha(backgroundOverlayView, lockOptions.overlayAlpha / 100f);
				} else {
					// Default background
					long start = System.currentTimeMillis();
					backgroundView.setImageResource(R.drawable.bg_locker_default);
					Log.e("BGPerformance", "default bg performance time = " + (System.currentTimeMillis() - start));
				}

			}
		}

	}

	private boolean isSavedImageBackground() {
		// Compared with a fixed value, unlike the resource strings used for the other background
		// checks.
		return "saved_image".equals(lockOptions.background);
	}

	private boolean isSystemBackground() {
		String pBgSystem = getResources().getString(R.string.pref_val_bg_system);
		return pBgSystem.equals(lockOptions.background);
	}

	private boolean isTransparentBackground() {
		String pBgTransparent = getResources().getString(R.string.pref_val_bg_transparent);
		return pBgTransparent.equals(lockOptions.background);
	}

	/**
	 * Posted so it runs after the view is attached and measured. It draws a pixelated thumbnail
	 * from the view and the app icon background, then on the next pre-draw reads the drawing
	 * cache, scales it and blurs it. Returns true without waiting for that work.
	 */
	private boolean applyBlurBackground() {
		backgroundOverlayView.setVisibility(View.GONE);
		backgroundView.post(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap pixelateBmp = BitmapUtils.createThumbnail(BitmapUtils.pixelate(backgroundView,
							appIconView.getBackground()));
					backgroundView.setImageBitmap(pixelateBmp);
					backgroundView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

						@Override
						public boolean onPreDraw() {
							// The listener removes itself first, so the blur runs only once and
							// not on every frame.
							backgroundView.getViewTreeObserver().removeOnPreDrawListener(this);
							backgroundView.buildDrawingCache();
							Bitmap bitmapTemp = backgroundView.getDrawingCache();
							try {
								// Example: a 1080x1920 view is scaled to 13x24 (integer division
								// by 80) before the blur with radius 7 is applied.
								bitmapTemp = Bitmap.createScaledBitmap(bitmapTemp,
										backgroundView.getMeasuredWidth() / 80, backgroundView.getMeasuredHeight() / 80,
										true);
								bitmapTemp = BlurUtils.fastBlur(bitmapTemp, 7, true);
								backgroundView.setImageBitmap(bitmapTemp);
							} catch (Exception e) {
								e.printStackTrace();
							}
							return true;
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					if (backgroundView != null)
						backgroundView.setImageResource(R.drawable.bg_locker_default);
				}
			}
		});

		return true;
	}

	private boolean loadCustomBackground() {
		// The full-size task is started first, but its swap is posted back to the UI thread, so
		// the preview set below is shown first and later replaced.
		SystemUtils.executeTask(new BackgroundLoadTask(), (Void[]) null);
		return loadScaledBackground(10);
	}

	/**
	 * Six 50 ms steps alternate between +offset and -offset dp, the last one back to 0, about
	 * 300 ms in all. Step 6 only clears the animation.
	 */
	@SuppressLint("NewApi")
	public void shakeView(final Context context, final TextView v, final float offset, final int step) {
		// Property animators exist only from Honeycomb, so older versions get no shake.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return;
		}
		if (step == 6) {
			v.clearAnimation();
			return;
		}
		AnimatorSet animatorSet = new AnimatorSet();
		// Each step animates translationX from its current value to the target; with offset 2 the
		// targets are 2, -2, 2, -2, 2 and 0 dp.
		ObjectAnimator offsetAnimator = ObjectAnimator.ofFloat(
				v, "translationX", SystemUtils.dpToPx(offset, context));

		animatorSet.playTogether(offsetAnimator);
		animatorSet.setDuration(50);
		animatorSet.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Negating the offset alternates the direction; step 4 passes 0 so step 5 brings
				// the view back to its start, and step 6 only clears the animation.
				shakeView(context, v, step == 4 ? 0 : -offset, step + 1);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		animatorSet.start();
	}

	private void showSuperForgotPasswordDialog() {
		createSuperForgotPasswordDialog(this).show();
	}

	/**
	 * Shows the device ANDROID_ID and accepts only the stored recovery code. On a match it hides
	 * the lock and opens ChangePasswordActivity, as the email dialog does, but leaves the
	 * reset-code flag unchanged. It uses its own layout buttons, so no onShow hook is needed, and
	 * a null stored recovery code makes OK do nothing.
	 */
	private Dialog createSuperForgotPasswordDialog(final Context context) {
		AppPreferences prefs = new AppPreferences(context);
		final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		final String recoveryCode = prefs.getString(R.string.pref_key_recovery_code);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_super_auth, null);
		builder.setView(view);
		((TextView) view.findViewById(R.id.tv_title)).setText(R.string.dialog_title_super_forgot_password);
		((TextView) view.findViewById(R.id.tv_android_id)).setText("Android ID: " + androidId);
		final EditText text = (EditText) view.findViewById(R.id.et_super_auth_number);

		final AlertDialog dialog = builder.create();
		try {
			// Same system window type as the email dialog, since the dialog is shown from a
			// service.
			dialog.getWindow().setType(getWindowType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		((Button) view.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dialog.dismiss();
			}
		});
		((Button) view.findViewById(R.id.btn_okay)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (text.getText() != null && recoveryCode != null) {
					if (text.getText().toString().equals(recoveryCode)) {
						dialog.dismiss();
						startHideAction(context, packageName);
						final Intent intent = new Intent(context, ChangePasswordActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						LockOptions options = new LockOptions(context);
						intent.putExtra(LockService.EXTRA_OPTIONS, options);
						context.startActivity(intent);
					} else {
						shakeView(context, text, 2f, 0);
					}
				}
			}
		});

		return dialog;
	}
}
