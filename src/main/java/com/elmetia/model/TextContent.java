/*
 * Holds a single text string read from the JSON "content" key; null JSON leaves it unset, and
 * getId always returns null.
 */
package com.elmetia.model;

import com.elmetia.core.Identifiable;

import org.json.JSONObject;

public class TextContent implements Identifiable, JsonParsable {
    public String content;

    @Override
    public String getId() {
        return null;
    }

    @Override
    public void fromJSON(JSONObject json, String args) {
        if (json != null) {
            this.content = json.optString("content");
        }
    }
}
