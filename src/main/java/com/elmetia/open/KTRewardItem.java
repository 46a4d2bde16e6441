/*
 * Parses one reward item from JSON into four read-only strings; createFromJSON and
 * reflection-based parsers such as Paginator both go through fromJSON.
 */
package com.elmetia.open;

import com.elmetia.model.JsonParsable;

import org.json.JSONObject;

/**
 * One item of a reward: {type_id, name, value, icon_url}.
 */
public class KTRewardItem implements JsonParsable {
    private String typeId;
    private String name;
    private String value;
    private String icon;

    /**
     * The public no-argument constructor lets reflective parsers such as Paginator instantiate it.
     */
    public KTRewardItem() {
    }

    public static KTRewardItem createFromJSON(JSONObject json) {
        KTRewardItem item = new KTRewardItem();
        item.fromJSON(json, null);
        return item;
    }

    @Override
    public void fromJSON(JSONObject json, String args) {
        // A null object leaves every field null; otherwise optString turns each missing key into
        // an empty string, never null.
        if (json != null) {
            typeId = json.optString("type_id");
            name = json.optString("name");
            value = json.optString("value");
            icon = json.optString("icon_url");
        }
    }

    public String getTypeId() {
        return typeId;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getIcon() {
        return icon;
    }
}
