package com.solvilin.fastapplocker.receivers;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device admin receiver: being an active admin keeps the app from being uninstalled.
 */
public class DeviceAdminDemoReceiver extends DeviceAdminReceiver {
}
