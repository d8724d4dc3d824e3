package com.solvilin.fastapplocker;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implements;

/**
 * Host fix (robolectric.properties): Robolectric 4.18.1's own WallpaperManager shadow names a class
 * of SDK 36 (WallpaperDescription), so on SDK 35 WallpaperManager cannot even load. This empty
 * shadow lets the platform's WallpaperManager run as it does on a device.
 */
@Implements(WallpaperManager.class)
public class RealWallpaperManager {
}
