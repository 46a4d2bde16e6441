/*
 * Gives the SDK one private SharedPreferences file plus small write helpers. Each put and remove
 * helper opens a fresh editor and applies it at once, so every call is its own background write.
 */
package com.lanvotec.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's shared preferences (one file for every key).
 */
public class PreferenceHelper {

    /**
     * Every SDK key shares this file, so renaming it would leave stored values behind in the old
     * file.
     */
    private static final String PREFS_NAME = "elmetia_sdk";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    /** Writes the edits synchronously. */
    public static boolean commit(SharedPreferences.Editor editor) {
        // Blocks the calling thread until the disk write ends; returns false when the write
        // failed.
        return editor.commit();
    }

    /** Writes the edits in the background. */
    public static void apply(SharedPreferences.Editor editor) {
        // Updates the in-memory values at once and writes to disk later, without reporting
        // failure.
        editor.apply();
    }

    public static void putString(Context context, String key, String value) {
        apply(getEditor(context).putString(key, value));
    }

    /** Writes one string into the named preferences file. */
    public static void putString(Context context, String prefsName, String key, String value) {
        // Unlike the other helpers, this writes to whatever file the caller names rather than the
        // SDK file.
        apply(context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value));
    }

    public static void putBoolean(Context context, String key, boolean value) {
        apply(getEditor(context).putBoolean(key, value));
    }

    public static void remove(Context context, String key) {
        apply(getEditor(context).remove(key));
    }
}
