package com.solvilin.fastapplocker;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host fix (robolectric.properties): Robolectric's own TabHost shadow keeps the tabs apart from the
 * TabWidget, whose getTabWidget() is then null inside a fragment. These empty shadows let the
 * platform's TabHost and TabSpec run as they do on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The tab spec of the platform, unshadowed too. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
