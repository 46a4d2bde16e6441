/*
 * Wraps a string id set in the constructor; fromJSON does nothing, so parsing never changes it.
 */
package com.elmetia.model;

import com.elmetia.core.Identifiable;

import org.json.JSONObject;

public class StringId implements Identifiable, JsonParsable {
    public String value;

    public StringId(String id) {
        this.value = id;
    }

    @Override
    public String getId() {
        return value;
    }

    @Override
    public void fromJSON(JSONObject json, String cachedJson) {
    }

}
