/*
 * Static, process-wide screenshot switches shared by the SDK's pages. The preview flag and the
 * mode stay in memory only, while the sound switch is written to preferences so it outlasts the
 * process.
 */
package com.elmetia.tools;

import com.elmetia.core.AppContext;
import com.lanvotec.util.PreferenceHelper;

/**
 * The screenshot settings of the SDK: whether a screenshot is being previewed (the preview is
 * open, so a new screenshot is not offered again), the preview mode and the shutter sound
 * switch of the settings page.
 */
public class ScreenshotUtil {
    private static boolean previewing;
    private static int mode;

    public static void setPreviewing(boolean previewing) {
        ScreenshotUtil.previewing = previewing;
    }

    /** 1 = preview of a picked image (PageUtils.showImagePreview) */
    public static void setMode(int mode) {
        ScreenshotUtil.mode = mode;
    }

    /** kept in the preference "kt_sound", which the settings page shows */
    public static void setSoundEnabled(boolean enabled) {
        // Written through PreferenceHelper with the application context from AppContext, so it can
        // be called from any page.
        PreferenceHelper.putBoolean(AppContext.getContext(), "kt_sound", enabled);
    }
}
