/*
 * JsonParsable whose parse ignores its input, for responses with no payload to keep.
 */
package com.elmetia.model;

import org.json.JSONObject;

public class EmptyModel implements JsonParsable {

    @Override
    public void fromJSON(JSONObject json, String cachedJson) {
    }

}
