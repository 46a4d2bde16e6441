// Stand-in for the Facebook Android SDK's FacebookSdk, under the shrunk names the agents call:
// a(Context) = sdkInitialize, a(boolean) = setIsDebugEnabled, a(LoggingBehavior) = addLoggingBehavior.
package com.facebook;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class FacebookSdk {
    private static Context applicationContext;
    /**
     * Debug and logging settings are only stored and nothing here reads them, unlike the real SDK,
     * whose logging follows them.
     */
    private static boolean debugEnabled;
    private static final Set<LoggingBehavior> loggingBehaviors = new HashSet<LoggingBehavior>();

    public static void a(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static void a(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void a(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }
}
