/*
 * Holds the target of an activity: a type string plus either a Topic or a Reply, and only the one
 * matching the type is parsed.
 */
package com.elmetia.model;

import android.text.TextUtils;

import com.elmetia.core.Identifiable;

import org.json.JSONObject;

public class ActivityTarget implements Identifiable, JsonParsable, Cloneable {

    public String type;
    public Topic topic;
    public Reply reply;


    @Override
    public String getId() {
        return null;
    }

    @Override
    public void fromJSON(JSONObject json, String cachedJson) {
        if (json != null) {
            type = json.optString("type");
            // Only the branch named by type is filled. For example, type "reply" leaves topic
            // null, and any other type string fills neither.
            if(!TextUtils.isEmpty(type)){
                if(type.equals("topic")){
                    topic = Topic.parse((JSONObject)json.opt("topic"));
                }else if(type.equals("reply")){
                    reply = Reply.parse((JSONObject)json.opt("reply"));
                }
            }
        }
    }

    /**
     * A null json is accepted and yields an object with all fields null.
     */
    public static final ActivityTarget create(JSONObject json){
        ActivityTarget d = new ActivityTarget();
        d.fromJSON(json, null);
        return d;
    }
}
