/*
 * Holds one app's label, package name and flags, and sorts entries by label alone.
 */
package com.solvilin.fastapplocker.model;

/**
 * One row of an app list; sorted by label, ignoring case.
 */
public class AppInfo implements Comparable<AppInfo> {
    private final String label;
    private final String packageName;
    private final int flags;

    public AppInfo(String label, String packageName, int flags) {
        this.label = label;
        this.packageName = packageName;
        this.flags = flags;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public int compareTo(AppInfo other) {
        // Case is ignored, so "Camera" sorts before "clock", and labels differing only in case
        // compare as equal.
        return label.compareToIgnoreCase(other.label);
    }
}
