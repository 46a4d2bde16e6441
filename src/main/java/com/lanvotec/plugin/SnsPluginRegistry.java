package com.lanvotec.plugin;

import android.content.Context;

import com.elmetia.core.AppContext;
import com.lanvotec.util.KTLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * The plugins bundled with the app. Each known plugin class is loaded when present; a class that
 * is not bundled is skipped. Every plugin gets onCreate once, with the application context, before
 * it is handed out for use.
 */
public class SnsPluginRegistry {
    private static final String TAG = "SnsPluginRegistry";

    private static final String[] PLUGIN_CLASSES = {
            "com.lanvotec.plugin.video.qiniu.KTPluginQiniu",
            "com.lanvotec.plugin.sns.signin.KTPluginSignIn",
            "com.lanvotec.plugin.sns.share.KTPluginShare",
    };

    private static ArrayList<KTPlugin> plugins;
    private static final HashSet<KTPlugin> created = new HashSet<KTPlugin>();
    private static Context appContext;

    private static synchronized ArrayList<KTPlugin> loadPlugins(Context context) {
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        if (plugins == null) {
            plugins = new ArrayList<KTPlugin>();
            for (String className : PLUGIN_CLASSES) {
                try {
                    plugins.add((KTPlugin) Class.forName(className).newInstance());
                } catch (ClassNotFoundException e) {
                    KTLog.debug(TAG, "not bundled: " + className);
                } catch (Exception e) {
                    KTLog.error(TAG, "cannot load " + className, e);
                }
            }
        }
        if (appContext != null) {
            for (KTPlugin plugin : plugins) {
                if (created.add(plugin)) {
                    plugin.onCreate(appContext);
                }
            }
        }
        return plugins;
    }

    /**
     * Returns the plugin of that name, or null.
     */
    public static KTPlugin getPlugin(String name) {
        return findPlugin(AppContext.getContext(), name);
    }

    static KTPlugin findPlugin(Context context, String name) {
        for (KTPlugin plugin : loadPlugins(context)) {
            if (plugin.getName(appContext).equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * Returns the plugins of a category, highest priority first (never null).
     */
    public static ArrayList<KTPlugin> getPlugins(final Context context, String category) {
        ArrayList<KTPlugin> result = new ArrayList<KTPlugin>();
        for (KTPlugin plugin : loadPlugins(context)) {
            if (category.equals(plugin.getCategory(context))) {
                result.add(plugin);
            }
        }
        Collections.sort(result, new Comparator<KTPlugin>() {
            @Override
            public int compare(KTPlugin p1, KTPlugin p2) {
                return p2.getPriority(context) - p1.getPriority(context);
            }
        });
        return result;
    }
}
