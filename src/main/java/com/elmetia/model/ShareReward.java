/*
 * Parses a share reward: icon, duration and a list of reward items, each built by
 * KTRewardItem.createFromJSON.
 */
package com.elmetia.model;

import com.elmetia.core.Identifiable;
import com.elmetia.open.KTRewardItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareReward implements Identifiable, JsonParsable {
    public String iconUrl;
    public long duration;
    public ArrayList<JsonParsable> contents;

    @Override
    public String getId() {
        return null;
    }

    @Override
    public void fromJSON(JSONObject json, String cachedJson) {
        if(json != null) {
            iconUrl = json.optString("icon_url");
            duration = json.optLong("duration");
            JSONArray contentsArr = json.optJSONArray("contents");
            // A missing contents array gives n = 0, so contents becomes an empty list rather than
            // null. A null json leaves contents as it was.
            int n = contentsArr == null ? 0 : contentsArr.length();
            contents = new ArrayList<JsonParsable>();
            for(int i = 0; i < n; ++i) {
                JSONObject obj = contentsArr.optJSONObject(i);
                contents.add(KTRewardItem.createFromJSON(obj));
            }
        }
    }

    /**
     * Accepts null json, which gives an object with every field unset.
     */
    public static ShareReward create(JSONObject json) {
        ShareReward obj = new ShareReward();
        obj.fromJSON(json, null);
        return obj;
    }
}
