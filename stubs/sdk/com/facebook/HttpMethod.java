// Stand-in for the Facebook Android SDK's HttpMethod (only the value the agent uses).
package com.facebook;

public enum HttpMethod {
    GET
}
