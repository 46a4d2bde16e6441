/*
 * Holds process-wide static state for the SDK: the current Context, its application context, and
 * the app key and secret. Setters store values as given and getters return them unchanged, so
 * every getter returns null until its setter has run.
 */
package com.elmetia.core;

import android.content.Context;

/**
 * The host the SDK runs in: the game's current Activity and the app key and secret the game
 * started the SDK with. The start sets them; everything else reads them.
 */
public class AppContext {

    private static Context context;

    /**
     * Survives setContext(null), so code that outlives the Activity can still reach a Context.
     */
    private static Context applicationContext;

    private static String appKey;

    private static String appSecret;

    /**
     * Sets the current Activity of the game. Many pages cast getContext() to Activity, so this must
     * be an Activity.
     */
    public static void setContext(Context c) {
        context = c;
        // A null clears only the current context; the previously stored application context is
        // kept.
        if (c != null) {
            applicationContext = c.getApplicationContext();
        }
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void setAppSecret(String secret) {
        appSecret = secret;
    }

    /**
     * @return the game's current Activity
     */
    public static Context getContext() {
        return context;
    }

    /**
     * @return the application context, which outlives the Activity
     */
    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getAppSecret() {
        return appSecret;
    }
}
