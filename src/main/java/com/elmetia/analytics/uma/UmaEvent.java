/*
 * Holds one analytics event: its id, timestamp, session id and string parameters. toJson and
 * fromJson carry the event to and from the cache file. toUmengJson flattens the parameters beside
 * "id" and "ts" for the upload body. A parse failure in fromJson marks the event invalid, and
 * toJson then returns null for it.
 */
package com.elmetia.analytics.uma;

import android.text.TextUtils;

import com.lanvotec.util.KTLog;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class UmaEvent {
    long timestamp;
    String sessionId;
    String eventId;
    /**
     * Only fromJson clears this, on a parse error, and readEventsFromFile drops events that are
     * not valid.
     */
    boolean valid = true;
    /**
     * No constructor sets this, but the cache form still writes and reads it, so it is 0 unless
     * loaded from a file.
     */
    @Deprecated
    long duration;
    Hashtable<String, String> params;

    UmaEvent() {
    }

    /**
     * The appKey argument is not stored. The params are copied into a Hashtable, which rejects
     * nulls, so a null key or value throws NullPointerException.
     */
    UmaEvent(String appKey, String eventId, Map<String, String> params) {
        this.eventId = eventId;
        this.timestamp = System.currentTimeMillis();
        if (null != params) {
            this.params = new Hashtable<>();
            Set<String> keySet = params.keySet();
            for (String k : keySet) {
                String v = params.get(k);
                this.params.put(k, v);
            }
        }
    }

    /**
     * This is the cache form that fromJson reads back, with field names unlike toUmengJson.
     * Returns null for an invalid event or on a JSON error.
     */
    JSONObject toJson() {
        try {
            if (valid) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("session", sessionId);
                jsonObject.put("eventId", eventId);
                jsonObject.put("duration", duration);
                jsonObject.put("timestamp", timestamp);

                if (null != params) {
                    JSONObject paramsJo = new JSONObject();
                    Enumeration<String> keySet = params.keys();
                    while (keySet.hasMoreElements()) {
                        String next = keySet.nextElement();
                        String v = params.get(next);
                        paramsJo.put(next, v);
                    }
                    jsonObject.put("params", paramsJo);
                }
                return jsonObject;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Empty input leaves the defaults and keeps valid true. The opt* getters turn missing fields
     * into an empty string or 0.
     */
    void fromJson(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jo = new JSONObject(json);
                this.sessionId = jo.optString("session");
                this.eventId = jo.optString("eventId");
                this.duration = jo.optLong("duration");
                this.timestamp = jo.optLong("timestamp");

                JSONObject joParams = jo.optJSONObject("params");
                if (null != joParams) {
                    params = new Hashtable<>();
                    Iterator<String> keys = joParams.keys();
                    while (keys.hasNext()) {
                        String next = keys.next();
                        String value = joParams.optString(next);
                        params.put(next, value);
                    }
                }
            } catch (Exception e) {
                valid = false;
            }
        }
    }

    /**
     * The parameters sit at the top level, so a parameter named id or ts overwrites that field.
     * Returns null on error.
     */
    JSONObject toUmengJson() {
        try {
            JSONObject jo = new JSONObject();

            jo.put("id", eventId);
            jo.put("ts", timestamp);

            if (null != params) {
                Enumeration<String> keySet = params.keys();
                while (keySet.hasMoreElements()) {
                    String next = keySet.nextElement();
                    jo.put(next, params.get(next));
                }
            }
            return jo;
        } catch (Exception e) {
            KTLog.error("KTUMEvent", "", e);
        }
        return null;
    }
}
