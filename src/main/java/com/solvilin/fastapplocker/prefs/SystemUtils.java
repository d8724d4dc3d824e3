/*
 * Static helpers for an app-lock screen: unit and text formatting, drawable-to-bitmap conversion,
 * and compatibility wrappers that branch on the SDK level. They also check permissions (overlay
 * drawing, usage-stats access, an enabled accessibility service, signature match) and show system
 * overlay windows through WindowManager. The class keeps no fields, so the methods share no state
 * and can be called in any order. requestUsageAccess chains isUsageStatsSupported and
 * isUsageStatsAllowed before opening the guide screen. The overlay methods add TYPE_PHONE windows,
 * which the system accepts only while overlay drawing is permitted, the condition canDrawOverlays
 * reports.
 */
package com.solvilin.fastapplocker.prefs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PixelFormat;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.solvilin.fastapplocker.receivers.BootSpeedUpAccessibilityService;
import com.solvilin.fastapplocker.ui.AccessibilityGuideView;
import com.solvilin.fastapplocker.ui.GuideUsageStatsInAppLockActivity;
import com.solvilin.fastapplocker.ui.UsageStatsGuideView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import com.applock.applockmaster.appsecurity.R;

/**
 * Declared abstract only so it cannot be instantiated; every member is static.
 */
public abstract class SystemUtils {
    public static float dpToPx(float dp, Context ctx) {
        // The early return means ctx is never touched for 0 dp, so a null context is tolerated
        // only in that case.
        if (dp == 0.0f) {
            return 0.0f;
        }
        // Pixels are dp times the display density, e.g. 16 dp at density 3.0 gives 48.0 px; the
        // result is not rounded.
        return ctx.getResources().getDisplayMetrics().density * dp;
    }

    private static Account getGoogleAccount(AccountManager manager) {
        // When several Google accounts exist, the first in the array AccountManager returns is
        // chosen.
        Account[] accounts = manager.getAccountsByType("com.google");
        if (accounts.length > 0) {
            return accounts[0];
        }
        return null;
    }

    /**
     * Returns null rather than throwing for a null name, a null context or a package that is not
     * installed; flags 0 requests no extra metadata.
     */
    public static final ApplicationInfo getAppInfo(String packageName, Context ctx) {
        if (packageName == null) {
            return null;
        }
        if (ctx == null) {
            return null;
        }
        try {
            return ctx.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static Bitmap drawableToBitmap(AdaptiveIconDrawable drawable) {
        // The bitmap takes the drawable's intrinsic size; createBitmap throws if either dimension
        // is zero or negative.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the full canvas so the drawable scales to fill the bitmap exactly.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Bitmap drawableToBitmap(VectorDrawable drawable) {
        // Same steps as the adaptive-icon overload: intrinsic size, full-canvas bounds, a single
        // draw.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @SuppressLint({"NewApi"})
    public static Point getScreenSize(Display display) {
        Point point = new Point();
        // Below API 13 Display.getSize does not exist, so the older width and height getters are
        // used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            point.x = display.getWidth();
            point.y = display.getHeight();
        } else {
            display.getSize(point);
        }
        return point;
    }

    public static String formatTwoDigits(int value) {
        // Pads single digits for time display: 7 gives "07", while 12 gives "12" unchanged.
        if (value < 10) {
            return "0" + value;
        }
        return String.valueOf(value);
    }

    public static String formatPhoneNumber(String phoneNumber) {
        // From Lollipop the two-argument formatter is given the default locale's country code, so
        // numbers are grouped by that region's rules.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return PhoneNumberUtils.formatNumber(phoneNumber, Locale.getDefault().getCountry());
        }
        return PhoneNumberUtils.formatNumber(phoneNumber);
    }

    public static void showTimedOverlay(Activity act) {
        // Inflated with a null parent because the view is attached straight to the WindowManager,
        // not to the activity's hierarchy.
        final View rootView = act.getLayoutInflater().inflate(R.layout.view_rate_overlay, null);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.img_rate_five_stars);
        // The animation is set as the background so it can be cast to AnimationDrawable and
        // started before the window is shown.
        imageView.setBackgroundResource(R.drawable.anim_rate_five_stars);
        ((AnimationDrawable) imageView.getBackground()).start();
        // Full screen width and one third of the height, pinned to the bottom.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(act.getResources().getDisplayMetrics().widthPixels, act.getResources().getDisplayMetrics().heightPixels / 3, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Bottom gravity pins the one-third-height window to the screen's lower edge.
        lp.gravity = Gravity.BOTTOM;
        // The application context's WindowManager is used, so the overlay is not bound to the
        // activity's own window.
        final WindowManager wm = (WindowManager) act.getApplication().getSystemService(Context.WINDOW_SERVICE);
        try {
            // addView can fail, for example when overlay drawing is not permitted; the failure is
            // only logged.
            wm.addView(rootView, lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The no-argument Handler posts to the calling thread's Looper, so this method must run on
        // a thread that has one, normally the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (wm != null) {
                    try {
                        // Removal runs even when addView failed; the resulting exception is caught
                        // and logged.
                        wm.removeView(rootView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 2200);
    }

    @SuppressLint({"NewApi"})
    public static <P, T extends AsyncTask<P, ?, ?>> void executeTask(T task, P... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From Honeycomb the shared thread pool is named explicitly so tasks run in parallel
            // rather than on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

    @SuppressLint({"NewApi"})
    public static final void setBackgroundCompat(View view, Drawable drawable) {
        if (view != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // setBackground only exists from Jelly Bean, so older releases use the deprecated
                // setter.
                view.setBackgroundDrawable(drawable);
            } else {
                view.setBackground(drawable);
            }
        }
    }

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        // Copies in 1024-byte chunks, writing only the number of bytes each read returned.
        byte[] bytes = new byte[1024];
        while (true) {
            int read = input.read(bytes);
            if (read > 0) {
                output.write(bytes, 0, read);
            } else {
                // Both streams are closed when copying ends, so callers must not use them
                // afterwards; an IOException thrown mid-copy leaves them open.
                input.close();
                output.close();
                return;
            }
        }
    }

    @SuppressLint({"NewApi"})
    public static boolean canDrawOverlays(Context context) {
        // Below Lollipop permission is assumed granted and nothing is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        try {
            // Settings.canDrawOverlays arrived in API 23, so on API 21 and 22 the call raises
            // NoSuchMethodError and the check falls back to the app-ops lookup.
            return Settings.canDrawOverlays(context);
        } catch (NoSuchMethodError e) {
            return checkAppOpsPermission(context);
        } catch (Exception e) {
            // Any other failure is logged and reported as not allowed.
            e.printStackTrace();
            return false;
        }
    }

    public static boolean hasLaunchActivity(Context context, String pkgName) {
        PackageManager packageManager = context.getPackageManager();
        // This is null when the package has no launcher entry or is not installed, which gives
        // false straight away.
        Intent launchIntent = packageManager.getLaunchIntentForPackage(pkgName);
        if (launchIntent == null) {
            return false;
        }
        // Only activities that accept the default category count.
        if (packageManager.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            return true;
        }
        return false;
    }

    public static final boolean isValidEmail(CharSequence target) {
        // An empty or null input counts as valid, so the field may be left blank; anything else
        // must match the platform email pattern.
        if (TextUtils.isEmpty(target)) {
            return true;
        }
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static void requestUsageAccess(Activity activity) {
        // The guide opens only on Lollipop or later, when the usage-stats op exists on the device
        // and has not yet been granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isUsageStatsSupported(activity) && !isUsageStatsAllowed(activity)) {
            AppPreferences preferences = new AppPreferences(activity);
            // A stored preference can suppress the guide entirely.
            if (!preferences.isUsageGuideDisabled()) {
                // The guide's result comes back to the activity's onActivityResult under request
                // code 500.
                activity.startActivityForResult(new Intent(activity, GuideUsageStatsInAppLockActivity.class), 500);
            }
        }
    }

    @SuppressLint({"NewApi"})
    public static boolean checkAppOpsPermission(Context context) {
        boolean ok = false;
        try {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // op 24 is SYSTEM_ALERT_WINDOW, checked through the hidden int-based checkOp
            if ((Integer) AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class).invoke(appOpsManager, 24, Binder.getCallingUid(), context.getApplicationContext().getPackageName()) == AppOpsManager.MODE_ALLOWED) {
                ok = true;
            }
        } catch (Exception e) {
        }
        return ok;
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // Reads the platform's own status bar dimension; getIdentifier returns 0 when it is not
        // found.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        // Falls back to 25 dp rounded up, e.g. density 2.75 gives 68.75, which becomes 69 px.
        return (int) Math.ceil(25.0f * resources.getDisplayMetrics().density);
    }

    public static void showFocusOverlay(Activity act) {
        final UsageStatsGuideView guideView = new UsageStatsGuideView(act);
        // Unlike the timed overlay, this window omits FLAG_NOT_FOCUSABLE, so the guide view can
        // take focus and key input.
        guideView.setFocusable(true);
        guideView.setFocusableInTouchMode(true);
        final WindowManager wm = (WindowManager) act.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The window is removed only when the guide view reports dismissal; nothing here removes
        // it on a timer.
        guideView.setListener(new UsageStatsGuideView.OnDismissListener() {
            @Override
            public void onDismissed() {
                if (wm != null) {
                    try {
                        wm.removeView(guideView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The window covers the full display width and height in pixels and hides the status bar
        // through FLAG_FULLSCREEN.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(act.getResources().getDisplayMetrics().widthPixels, act.getResources().getDisplayMetrics().heightPixels, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        try {
            wm.addView(guideView, lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getAccountName(Context context) {
        // Returns the first Google account's name, or null when none is registered.
        Account account = getGoogleAccount(AccountManager.get(context));
        if (account == null) {
            return null;
        }
        return account.name;
    }

    public static void showFocusOverlayPanel(Activity act) {
        // Mirrors showFocusOverlay but with the accessibility guide view, removed when its got-it
        // callback fires.
        final AccessibilityGuideView guideView = new AccessibilityGuideView(act);
        guideView.setFocusable(true);
        guideView.setFocusableInTouchMode(true);
        final WindowManager wm = (WindowManager) act.getApplication().getSystemService(Context.WINDOW_SERVICE);
        guideView.setListener(new AccessibilityGuideView.OnGotItListener() {
            @Override
            public void onGotIt() {
                if (wm != null) {
                    try {
                        wm.removeView(guideView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(act.getResources().getDisplayMetrics().widthPixels, act.getResources().getDisplayMetrics().heightPixels, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        try {
            wm.addView(guideView, lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint({"NewApi"})
    public static boolean isUsageStatsAllowed(Context context) {
        boolean allowed = false;
        try {
            // The app's own uid and package name are read from its ApplicationInfo, since the op
            // is checked for this app.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            // checkOpNoThrow returns a mode instead of throwing; only the allowed mode counts, so
            // default, ignored or errored modes all read as not allowed.
            if (((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, info.uid, info.packageName) == AppOpsManager.MODE_ALLOWED) {
                allowed = true;
            }
            return allowed;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // checkOp throws when the usage stats op is not available on this device
    @SuppressLint({"NewApi"})
    public static boolean isUsageStatsSupported(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            ((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).checkOp(AppOpsManager.OPSTR_GET_USAGE_STATS, info.uid, info.packageName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static Drawable getWallpaperDrawable(Context context) {
        Drawable drawable = null;
        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
            // peekDrawable returns null when no wallpaper is available without loading, so
            // getDrawable is tried next.
            drawable = wallpaperManager.peekDrawable();
            if (drawable == null) {
                return wallpaperManager.getDrawable();
            }
            return drawable;
        } catch (Exception e) {
            // Any failure while reading the wallpaper falls back to the bundled default locker
            // background.
            return context.getResources().getDrawable(R.drawable.bg_locker_default);
        }
    }

    public static boolean isAccessibilityServiceEnabled(Context context) {
        // Builds the "package/class" component string that entries in the enabled-services setting
        // are compared against.
        String service = context.getPackageName() + "/" + BootSpeedUpAccessibilityService.class.getCanonicalName();
        int accessibilityEnabled = 0;
        try {
            // A missing setting leaves accessibilityEnabled at 0, which makes the method return
            // false.
            accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
        }
        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        if (accessibilityEnabled == 1) {
            // The setting holds colon-separated component names, split and compared one by one,
            // ignoring case.
            String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                colonSplitter.setString(settingValue);
                while (colonSplitter.hasNext()) {
                    if (colonSplitter.next().equalsIgnoreCase(service)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isSignatureValid(Context context) {
        // checkSignatures returns 0 (SIGNATURE_MATCH) only when both packages are installed and
        // signed alike; the second package name comes from a string resource.
        return context.getPackageManager().checkSignatures(context.getPackageName(), context.getResources().getString(com.applock.applockmaster.appsecurity.R.string.package_pro_key)) == 0;
    }
}
