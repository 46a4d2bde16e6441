package com.elmetia.tools;

/**
 * The screenshot settings of the SDK: whether a screenshot is being previewed (the preview is
 * open, so a new screenshot is not offered again), the preview mode and the shutter sound
 * switch of the settings page.
 */
public class ScreenshotUtil {
    private static boolean previewing;
    private static int mode;
    private static boolean soundEnabled = true;

    public static void setPreviewing(boolean previewing) {
        ScreenshotUtil.previewing = previewing;
    }

    /** 1 = preview of a picked image (PageUtils.showImagePreview) */
    public static void setMode(int mode) {
        ScreenshotUtil.mode = mode;
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }
}
