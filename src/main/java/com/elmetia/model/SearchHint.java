/*
 * Holds one search hint's type and keyword, each copied from the JSON key of the same name.
 */
package com.elmetia.model;

import org.json.JSONObject;

public class SearchHint implements JsonParsable {
    public String type;
    public String keyword;

    @Override
    public void fromJSON(JSONObject json, String args) {
        this.type = json.optString("type");
        this.keyword = json.optString("keyword");
    }
}
