/*
 * Holds a game entry for an authorized user, filled from the object JSONUtil.getJSONObject selects
 * with key and json; getId returns its game_id.
 */
package com.elmetia.model;

import com.elmetia.core.Identifiable;

import org.json.JSONObject;

public class AuthorizedGame implements Identifiable, JsonParsable {

    public String gameId;
    public String icon;
    public String url;

    @Override
    public void fromJSON(JSONObject json, String key) {
        JSONObject gameJson = com.lanvotec.util.JSONUtil.getJSONObject(key, json);

        // When no object is selected, all fields keep their previous values.
        if (gameJson != null) {
            gameId = gameJson.optString("game_id");
            icon = gameJson.optString("icon");
            url = gameJson.optString("url");
        }
    }

    @Override
    public String getId() {
        return gameId;
    }

}
