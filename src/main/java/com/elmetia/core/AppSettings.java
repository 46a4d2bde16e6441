/*
 * Device-wide display values that the pages read and write as static fields. Only readMode is
 * restored from the preferences, and it is read once, when the class is first loaded.
 */
package com.elmetia.core;

import android.content.Context;

import com.lanvotec.util.PreferenceHelper;

import java.util.TimeZone;

/**
 * Settings of this device that the pages share while the SDK runs.
 */
public class AppSettings {

    /** topic list display: 1 summary, 0 full text; saved as "kt_community_read_model" */
    public static int readMode = loadReadMode();

    /** the soft keyboard's height measured by the input panel, 0 until known */
    public static int keyboardHeight;

    /** the video definition (index into a video's urls) the player last used */
    public static int selectedIndex;

    /** the device's time zone id, e.g. "Asia/Shanghai" */
    public static String timezone = TimeZone.getDefault().getID();

    private static int loadReadMode() {
        // The static initializer runs only once. If the class loads before AppContext has an
        // application context, readMode stays 0 (full text) for the whole process and is not read
        // again.
        Context context = AppContext.getApplicationContext();
        if (context == null) {
            return 0;
        }
        return PreferenceHelper.getPreferences(context).getInt("kt_community_read_model", 0);
    }
}
