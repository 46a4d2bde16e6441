/*
 * Parses a friend request: id, count, time and the requesting user, with getId returning
 * request_id.
 */
package com.elmetia.model;

import com.elmetia.core.Identifiable;

import org.json.JSONObject;

public class FriendRequest implements Identifiable, JsonParsable {

    public String requestId;
    public UserModel user;
    public String createdAt;
    public int requestCount;
    public long time;

    @Override
    public void fromJSON(JSONObject json, String cachedJson) {
        requestId = json.optString("request_id");
        // Reads the key "create_at". Missing keys give "" for strings and 0 for request_count and
        // time, and user stays null without a "user" object.
        createdAt = json.optString("create_at");
        requestCount = json.optInt("request_count");
        time = json.optLong("time");
        JSONObject u = json.optJSONObject("user");
        if (u != null) {
            user = UserModel.create(u);
        }
    }

    @Override
    public String getId() {
        return requestId;
    }

}
