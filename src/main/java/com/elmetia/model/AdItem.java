/*
 * Holds one ad entry read from a JSON object and can write it back out. create fills a new
 * instance through fromJSON with a null key, and toJson emits the same fields, with the cta nested
 * through DeepLink's own serializer.
 */
package com.elmetia.model;

import com.elmetia.core.Identifiable;

import org.json.JSONObject;

public class AdItem implements Identifiable, JsonParsable {

    public String  type;
    public int     priority;
    public String  icon;
    public String  template;
    public String  description;
    public DeepLink cta;

    public int     status;

    /**
     * Returns a new instance filled by fromJSON with a null key; when no object is selected, every
     * field stays at its default.
     */
    public static final AdItem create(JSONObject json) {
        AdItem ad = new AdItem();
        ad.fromJSON(json, null);
        return ad;
    }

    public JSONObject toJson() {
    	JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("type", type);
            json.put("priority", priority);
            json.put("icon", icon);
            json.put("description", description);

            json.put("template", template);
            // The cta is written only when present, so the other fields are kept without it.
            if (cta != null) {
                json.put("cta", cta.toJSON());
            }
        } catch (Exception e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    @Override
    public void fromJSON(JSONObject json, String key) {
        JSONObject adJson = com.lanvotec.util.JSONUtil.getJSONObject(key, json);
        if (adJson != null) {
            type = adJson.optString("type");
            priority = adJson.optInt("priority");
            icon = adJson.optString("icon");
            description = adJson.optString("description");
            template = adJson.optString("template");

            JSONObject deepJson = adJson.optJSONObject("cta");
            // Without a cta object the previous cta value is kept, which is null for a new
            // instance.
            if (deepJson != null) {
                cta = DeepLink.parse(deepJson);
            }
        }
    }

    @Override
    public String getId() {
        return null;
    }
}
