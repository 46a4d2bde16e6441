// Stand-in for the Facebook Android SDK's LoggingBehavior (only the value the agent uses).
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}
