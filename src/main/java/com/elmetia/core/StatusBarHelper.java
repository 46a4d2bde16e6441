/*
 * Tracks two flags: whether the queued-task bar is up, and whether the top page leaves room for
 * it. The bar is reported as visible only when both hold.
 */
package com.elmetia.core;

import com.lanvotec.notification.NotificationCenter;

/**
 * State of the queued-task status bar shown above the pages. Pages that reserve room for it
 * (PageConfig.statusBarPadding) move their content down by kt_global_statusbar_height while it is
 * visible, and follow "kt.queuedtask.statusbar.show" / "kt.queuedtask.statusbar.hide".
 */
public class StatusBarHelper {

    private static boolean visible;

    // whether the page on top reserves room for the bar
    private static boolean padding;

    /**
     * whether the bar shows over the page on top, which happens only when that page reserves room
     */
    public static boolean isStatusBarVisible() {
        return visible && padding;
    }

    /**
     * set by the page that comes on top
     */
    public static void setStatusBarPadding(boolean padding) {
        StatusBarHelper.padding = padding;
    }

    /**
     * shows or hides the bar and tells the pages
     */
    public static void setStatusBarVisible(boolean visible) {
        // Posts only on a real change, so repeated calls with the same value send nothing. Padding
        // changes post nothing, so a page that comes on top must read isStatusBarVisible itself.
        if (StatusBarHelper.visible != visible) {
            StatusBarHelper.visible = visible;
            NotificationCenter.postByName(visible ? "kt.queuedtask.statusbar.show" : "kt.queuedtask.statusbar.hide");
        }
    }
}
