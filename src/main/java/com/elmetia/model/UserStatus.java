/*
 * Reads the integer "status" field; a missing key gives 0, and a null json leaves it unchanged.
 */
package com.elmetia.model;

import org.json.JSONObject;

public class UserStatus implements JsonParsable {
    public int status;

    @Override
    public void fromJSON(JSONObject json, String cachedJson) {
        if(json != null) {
            this.status = json.optInt("status");
        }
    }
}
