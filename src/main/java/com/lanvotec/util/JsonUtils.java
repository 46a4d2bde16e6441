/*
 * Prefers a cached JSON string over a live JSON object.
 */
package com.lanvotec.util;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /** The cached JSON string parsed when there is one, else json. */
    public static JSONObject resolve(String cachedJson, JSONObject json) {
        if (!TextUtils.isEmpty(cachedJson)) {
            try {
                return new JSONObject(cachedJson);
            } catch (JSONException e) {
                // An unparsable cache is logged and ignored, so the caller then gets json, which
                // may itself be null.
                KTLog.error("JsonUtils", "cached json unparsable", e);
            }
        }
        return json;
    }
}
