// Stand-in for the Facebook Android SDK's GraphResponse: the answer's JSON or its error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    final JSONObject jsonObject;
    private final String error;

    public GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public String toString() {
        return "{GraphResponse: " + (error != null ? "error: " + error : jsonObject) + "}";
    }
}
