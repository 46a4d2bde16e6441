/*
 * Holds one game entry read from JSON; parse creates an instance and fills it through fromJSON,
 * which copies five string fields by key.
 */
package com.elmetia.model;

import com.elmetia.core.Identifiable;

import org.json.JSONObject;

public class Game implements Identifiable,JsonParsable{
    public String id;
    public String name;
    public String description;
    public String iconUrl;
    public String downloadUrl;

    public static final Game parse(JSONObject json) {
        Game game = new Game();
        game.fromJSON(json, null);
        return game;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void fromJSON(JSONObject json, String tag) {
        // Each field uses optString, so a missing key yields an empty string rather than null.
        this.id = json.optString("id");
        this.name = json.optString("name");
        this.description = json.optString("description");
        this.iconUrl = json.optString("icon_url");
        this.downloadUrl = json.optString("download_url");
    }
}
