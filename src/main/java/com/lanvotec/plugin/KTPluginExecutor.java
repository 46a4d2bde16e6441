/*
 * Finds a plugin by name, looks up a public method with the fixed (Context, HashMap, Callback)
 * signature by reflection, and invokes it. Lookup failures go to the callback as code 0 errors and
 * make execute return null. Exceptions thrown inside the method are unwrapped and rethrown to the
 * caller. The return value is whatever the method returns, so synchronous queries, such as a
 * plugin's region, can be made with null params and no callback.
 */
package com.lanvotec.plugin;

import android.content.Context;

import com.lanvotec.util.KTLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Runs a plugin method by name. The method is a public member of the plugin taking (Context,
 * HashMap, Callback); it runs on the caller's thread and reports through the callback.
 */
public class KTPluginExecutor {
    private static final String TAG = "KTPluginExecutor";

    public interface Callback {
        void onProgress(Object progress);

        void onSucceed(Object result);

        void onFailed(KTPluginError error);
    }

    /**
     * Callback whose results arrive in onSuccess and onFailure; progress is ignored unless
     * overridden.
     */
    public static class CallbackAdapter implements Callback {
        @Override
        public void onProgress(Object progress) {
        }

        @Override
        public void onSucceed(Object result) {
            onSuccess(result);
        }

        @Override
        public void onFailed(KTPluginError error) {
            onFailure(error);
        }

        public void onSuccess(Object result) {
        }

        public void onFailure(KTPluginError error) {
        }
    }

    /**
     * Returns what the plugin method returns. A missing plugin or method is reported to the
     * callback (when there is one) as a failure with code 0 and gives null; an exception thrown by
     * the method reaches the caller.
     */
    public static Object execute(Context context, String pluginName, String methodName, HashMap params, Callback callback) {
        // Passing the context lets the registry record the application context and run onCreate on
        // any new plugin before the first call reaches it.
        KTPlugin plugin = SnsPluginRegistry.findPlugin(context, pluginName);
        if (plugin == null) {
            KTLog.warn(TAG, "plugin not found: " + pluginName);
            if (callback != null) {
                callback.onFailed(new KTPluginError(0, "plugin not found: " + pluginName, null, null, null));
            }
            return null;
        }
        Method method = findMethod(plugin, methodName);
        if (method == null) {
            KTLog.warn(TAG, pluginName + " does not support " + methodName);
            if (callback != null) {
                callback.onFailed(new KTPluginError(0, "method not supported: " + methodName, null, null, null));
            }
            return null;
        }
        try {
            // params and callback are passed on as given, so a plugin method must cope with null
            // for either; KTSNS calls "region" with both null.
            return method.invoke(plugin, context, params, callback);
        } catch (IllegalAccessException e) {
            // getMethod finds only public methods, so this failure is treated as unexpected and
            // wrapped as unchecked instead of being sent to the callback.
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // Unwrapping means the caller sees the plugin's own RuntimeException or Error, not the
            // reflection wrapper. A checked cause is wrapped in IllegalStateException because
            // execute declares no exceptions.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }

    static Method findMethod(KTPlugin plugin, String methodName) {
        try {
            // The parameter types must match exactly. A method declared with Map instead of
            // HashMap, or with a Callback subclass, is not found.
            return plugin.getClass().getMethod(methodName, Context.class, HashMap.class, Callback.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
