/*
 * Holds one interstitial ad parsed from the "intersitial" object of a response: text, icon,
 * button, action, time window and show limits. fromJSON does not touch lastShown, showCount,
 * showState or shown, which stay for callers to track display.
 */
package com.elmetia.model;

import com.lanvotec.util.JsonUtils;
import com.elmetia.core.Identifiable;

import org.json.JSONObject;

public class InterstitialAd implements Identifiable, JsonParsable {
    public String id;
    public String title;
    public String content;
    public String iconUrl;
    public String buttonTitle;
    public String buttonUrl;
    public int action;
    public String actionValue;
    public long startTime;
    public long endTime;
    public long showDelay;
    public int showLimit;
    public int stopOnClick;

    public long lastShown;
    public int showCount;

    public int showState;

    public boolean shown = false;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void fromJSON(JSONObject json, String cachedJson) {
        // The source object comes from JsonUtils.resolve given the cached string and the live
        // object. If that yields null or lacks "intersitial", every field keeps its value.
        JSONObject data = JsonUtils.resolve(cachedJson, json);
        if (data != null) {
            JSONObject message = data.optJSONObject("intersitial");
            if (message != null) {
                id = message.optString("intersitial_id");
                action = message.optInt("action");
                startTime = message.optLong("start_time");
                title = message.optString("title");
                content = message.optString("content");
                actionValue = message.optString("action_value");
                iconUrl = message.optString("icon_url");
                buttonTitle = message.optString("button_title");
                // end_time and show_delay are multiplied by 1000, e.g. a show_delay of 3 becomes
                // 3000.
                endTime = message.optLong("end_time") * 1000;
                showDelay = message.optLong("show_delay") * 1000;
                showLimit = message.optInt("show_limit");
                JSONObject showOptions = message.optJSONObject("show_options");
                // stopOnClick stays 0 unless show_options is present.
                if (showOptions != null) {
                    stopOnClick = showOptions.optInt("stop_on_click");
                }
            }
        }
    }

}
