/*
 * Entry point for social-network features. Each action call builds a params map and forwards it to
 * a named plugin method through KTPluginExecutor, while the lookup calls read plugin properties
 * through SnsPluginRegistry. Listing applies three filters in order: the method must exist, the
 * plugin's region must match, and optionally integrationError must be empty. The two share calls
 * differ only in how the image is passed, as a file path or as a Bitmap; both go to the plugin's
 * "postStatus" method.
 */
package com.lanvotec.plugin.sns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.SnsPluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Social network plugins (category "sns"): sign-in, user info and sharing, each run by method name
 * through KTPluginExecutor. A plugin serves the regions its "region" method names ("China",
 * "International" or "All"). Icons, titles, channels and configs come from the plugin's
 * properties.
 */
public class KTSNS {

    public static void authorize(Context context, String plugin, KTPluginExecutor.Callback callback) {
        // An empty but non-null params map is sent, so the plugin can read from it without a null
        // check.
        KTPluginExecutor.execute(context, plugin, "authorize", new HashMap<String, Object>(), callback);
    }

    public static void requestUserInfo(Context context, String plugin, KTPluginExecutor.Callback callback) {
        KTPluginExecutor.execute(context, plugin, "requestUserInfo", new HashMap<String, Object>(), callback);
    }

    /**
     * The sns plugins of a region that support a method, highest priority first (never null).
     */
    public static ArrayList<KTPlugin> getPlugins(Context context, String method, String region) {
        return getPlugins(context, method, region, false);
    }

    /**
     * As above; with availableOnly, plugins that report an integration error (for example a
     * missing app) are left out.
     */
    public static ArrayList<KTPlugin> getPlugins(Context context, String method, String region, boolean availableOnly) {
        ArrayList<KTPlugin> result = new ArrayList<KTPlugin>();
        // The registry returns plugins already sorted and this loop only drops entries, so the
        // result keeps highest priority first.
        for (KTPlugin plugin : SnsPluginRegistry.getPlugins(context, "sns")) {
            String name = plugin.getName(context);
            // This runs first, so a plugin lacking the method is never asked for its region.
            if (!supportsMethod(context, name, method)) {
                continue;
            }
            // "region" is called synchronously with null params and no callback; its return value
            // is the region itself.
            Object pluginRegion = KTPluginExecutor.execute(context, name, "region", null, null);
            // A plugin answering "All" matches any requested region. For region "China", plugins
            // returning "China" or "All" pass, while one returning "International" or null is
            // skipped.
            if (!"All".equals(pluginRegion) && !region.equals(pluginRegion)) {
                continue;
            }
            if (availableOnly) {
                // params is null here, so integrationError implementations must accept a null map.
                ArrayList<KTPluginError> errors = plugin.integrationError(context, null);
                if (errors != null && !errors.isEmpty()) {
                    continue;
                }
            }
            result.add(plugin);
        }
        return result;
    }

    /**
     * Uses the same rule as KTPluginExecutor.findMethod: only a public method with the exact
     * (Context, HashMap, Callback) signature counts.
     */
    public static boolean supportsMethod(Context context, String plugin, String method) {
        KTPlugin p = SnsPluginRegistry.getPlugin(plugin);
        if (p == null) {
            return false;
        }
        try {
            p.getClass().getMethod(method, Context.class, HashMap.class, KTPluginExecutor.Callback.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * The share channels of a plugin (property "channels"); a plugin naming none is its own single
     * channel.
     */
    public static String[] getChannels(Context context, String plugin) {
        Object channels = getConfig(context, plugin, "channels");
        // A value that is not a String[] also falls back. For plugin "x" with no usable channels,
        // the result is {"x"}.
        return channels instanceof String[] ? (String[]) channels : new String[]{plugin};
    }

    /**
     * Property "icon.SIZE" of the plugin, or "icon.SIZE.CHANNEL" for one of its channels.
     */
    public static Drawable getChannelIcon(Context context, String plugin, String size, String channel) {
        // For size "48" and channel "c" the key is "icon.48.c"; a null channel gives "icon.48". A
        // missing plugin or a non-Drawable value gives null.
        Object icon = getConfig(context, plugin, channel == null ? "icon." + size : "icon." + size + "." + channel);
        return icon instanceof Drawable ? (Drawable) icon : null;
    }

    /**
     * Property "title" of the plugin, or "title.CHANNEL" for one of its channels; the plugin's
     * localized name when it has none.
     */
    public static String getChannelTitle(Context context, String plugin, String channel) {
        KTPlugin p = SnsPluginRegistry.getPlugin(plugin);
        if (p == null) {
            return null;
        }
        Object title = p.property(context, channel == null ? "title" : "title." + channel);
        // Any value that is not a String, including null, falls back to localizedName.
        return title instanceof String ? (String) title : p.localizedName(context);
    }

    public static Object getConfig(Context context, String plugin, String key) {
        KTPlugin p = SnsPluginRegistry.getPlugin(plugin);
        // A missing plugin also gives null, which callers cannot tell apart from a plugin that has
        // no such key.
        return p != null ? p.property(context, key) : null;
    }

    public static void shareWithImagePath(Context context, String plugin, String channel, String title,
                                          String description, String imagePath, String link,
                                          KTPluginExecutor.Callback callback) {
        HashMap<String, Object> params = shareParams(channel, title, description, link);
        params.put("imagePath", imagePath);
        KTPluginExecutor.execute(context, plugin, "postStatus", params, callback);
    }

    public static void shareWithBitmap(Context context, String plugin, String channel, String title,
                                       String description, Bitmap image, String link,
                                       KTPluginExecutor.Callback callback) {
        HashMap<String, Object> params = shareParams(channel, title, description, link);
        params.put("image", image);
        KTPluginExecutor.execute(context, plugin, "postStatus", params, callback);
    }

    /**
     * Holds the keys shared by both share calls; each caller then adds its own image key,
     * "imagePath" or "image". Null arguments are stored as null values.
     */
    private static HashMap<String, Object> shareParams(String channel, String title, String description, String link) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("channel", channel);
        params.put("title", title);
        params.put("description", description);
        params.put("link", link);
        return params;
    }
}
