// Stand-in for the Facebook Android SDK's AppEventsLogger, under the shrunk names the agents call:
// c(Context[, appId]) = newLogger, a(Activity) = activateApp, b(Activity) = deactivateApp,
// b(String) = setUserID. Nothing is sent: the events are kept here, in order.
package com.facebook.appevents;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    public static class LoggedEvent {
        public final String applicationId;
        public final String name;
        public final Bundle parameters;

        LoggedEvent(String applicationId, String name, Bundle parameters) {
            this.applicationId = applicationId;
            this.name = name;
            this.parameters = parameters;
        }
    }

    private static final List<LoggedEvent> loggedEvents = new ArrayList<LoggedEvent>();
    private static String activatedApplicationId;
    private static String userId;
    private static Activity activeActivity;

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static void activateApp(Application application) {
        activatedApplicationId = "";
    }

    public static void activateApp(Application application, String applicationId) {
        activatedApplicationId = applicationId;
    }

    public static AppEventsLogger c(Context context) {
        // Gives an empty app ID here, where the real newLogger uses the SDK's configured one.
        return new AppEventsLogger("");
    }

    public static AppEventsLogger c(Context context, String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    public static void a(Activity activity) {
        activeActivity = activity;
    }

    public static void b(Activity activity) {
        if (activeActivity == activity) {
            activeActivity = null;
        }
    }

    public static void b(String userID) {
        userId = userID;
    }

    // The events the loggers were given, in order.
    public static List<LoggedEvent> getLoggedEvents() {
        return loggedEvents;
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        loggedEvents.add(new LoggedEvent(applicationId, eventName, parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Bundle parameters = new Bundle();
        // Logged as "purchase" with amount and currency as strings, unlike the real logPurchase,
        // which logs fb_mobile_purchase with the amount as its value to sum.
        parameters.putString("amount", purchaseAmount.toPlainString());
        parameters.putString("currency", currency.getCurrencyCode());
        logEvent("purchase", parameters);
    }
}
