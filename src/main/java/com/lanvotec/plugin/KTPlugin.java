/*
 * Defines what every bundled plugin provides: identity and ordering data, an availability check,
 * one-time setup and a key-value property lookup. The metadata methods take a Context so a plugin
 * can read resources or look at installed apps.
 */
package com.lanvotec.plugin;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A plugin found by name through SnsPluginRegistry. Besides the members below, a plugin offers
 * methods that KTPluginExecutor invokes by name, each taking (Context, HashMap,
 * KTPluginExecutor.Callback).
 */
public abstract class KTPlugin {

    /**
     * findPlugin returns the first plugin whose name equals the one requested, so a second plugin
     * with the same name is never reached.
     */
    public abstract String getName(Context context);

    public abstract String getCategory(Context context);

    public abstract String getVersion(Context context);

    /**
     * Higher values come first in plugin lists.
     */
    public abstract int getPriority(Context context);

    public abstract String localizedName(Context context);

    /**
     * Returns what keeps the plugin from working here (for example a missing app), or null or an
     * empty list when it is available.
     */
    public abstract ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> params);

    /**
     * Called once, with the application context, before the plugin is first used.
     */
    public abstract void onCreate(Context context);

    /**
     * Returns any object for a key. KTSNS reads keys such as "channels", "icon.SIZE" and "title"
     * and checks the type of what comes back before using it.
     */
    public abstract Object property(Context context, String key);
}
