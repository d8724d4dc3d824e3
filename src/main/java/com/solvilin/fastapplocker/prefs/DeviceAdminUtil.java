package com.solvilin.fastapplocker.prefs;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * Device admin state for the app. MainActivity hands over the application context and the admin
 * receiver once; the other calls then need no Context (false / nothing before that). The request
 * itself is made by AppSettingsFragment.requestDeviceAdmin.
 */
public class DeviceAdminUtil {

    private static Context appContext;
    private static ComponentName adminComponent;

    public static void requestAdmin(Activity activity) {
        appContext = activity.getApplicationContext();
    }

    public static void requestAdminFor(Activity activity, Class<? extends DeviceAdminReceiver> receiver) {
        adminComponent = new ComponentName(activity, receiver);
    }

    public static boolean isAdminActive() {
        return appContext != null && adminComponent != null
                && policyManager().isAdminActive(adminComponent);
    }

    public static void removeAdmin() {
        if (appContext != null && adminComponent != null) {
            policyManager().removeActiveAdmin(adminComponent);
        }
    }

    public static ComponentName getAdminComponent() {
        return adminComponent;
    }

    private static DevicePolicyManager policyManager() {
        return (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }
}
