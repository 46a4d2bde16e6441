/*
 * Reads and writes the single target field of a deep link; parse() builds a fresh instance through
 * fromJSON, so a null object yields a link whose target is null.
 */
package com.elmetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game deep link (an ad's call to action, or an entry of game/deeplink/request); target is
 * what is handed to the game's deeplink listener.
 */
public class DeepLink implements JsonParsable {
    public String target;

    public static DeepLink parse(JSONObject json) {
        DeepLink link = new DeepLink();
        link.fromJSON(json, null);
        return link;
    }

    /**
     * JSONObject.put removes the key for a null value, so an unparsed link serializes to an empty
     * object.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("target", target);
        return json;
    }

    @Override
    public void fromJSON(JSONObject json, String args) {
        if (json != null) {
            // optString yields an empty string when the key is missing, so after parsing a
            // non-null object target is never null.
            target = json.optString("target");
        }
    }
}
