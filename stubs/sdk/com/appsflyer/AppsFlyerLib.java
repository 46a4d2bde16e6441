// Stand-in for the AppsFlyer SDK's AppsFlyerLib, with the shrunk names the agent calls (a() for the
// instance, a(Activity) for the per-Activity call). Maven Central's af-android-sdk names these
// getInstance()/sendDeepLinkData and posts to AppsFlyer's servers, so it is not used. Events are
// kept here instead of being sent; with no dev key (startTracking not called) they are dropped,
// as the SDK does.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    public static class TrackedEvent {
        public final String name;
        public final Map<String, Object> values;

        TrackedEvent(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String devKey;
    private Activity currentActivity;
    private final List<TrackedEvent> trackedEvents = new ArrayList<TrackedEvent>();

    public static AppsFlyerLib a() {
        return instance;
    }

    public void startTracking(Application application, String devKey) {
        this.devKey = devKey;
    }

    public void a(Activity activity) {
        currentActivity = activity;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (devKey == null || devKey.length() == 0) {
            return;
        }
        trackedEvents.add(new TrackedEvent(eventName, eventValues));
    }

    // The events this stand-in was given, in order.
    public List<TrackedEvent> getTrackedEvents() {
        // The AppsFlyer SDK has no such accessor; this returns the live list, not a copy, so
        // clearing it resets what the stub has recorded.
        return trackedEvents;
    }
}
