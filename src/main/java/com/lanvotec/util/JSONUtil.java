/*
 * Reads one nested object out of a JSON object.
 */
package com.lanvotec.util;

import org.json.JSONObject;

public class JSONUtil {

    /** The object under key in json, or json itself when key is null. */
    public static JSONObject getJSONObject(String key, JSONObject json) {
        if (key == null || json == null) {
            return json;
        }
        // Gives null when the key is missing or its value is not a JSON object.
        return json.optJSONObject(key);
    }
}
