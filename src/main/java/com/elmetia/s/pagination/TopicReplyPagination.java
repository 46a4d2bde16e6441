/*
 * Parses one page of replies to a topic: the Paginator state, the topic_id of the thread, and an
 * item list rebuilt on each call by creating an itemClass instance for every entry under itemsKey.
 */
package com.elmetia.s.pagination;

import com.lanvotec.util.KTLog;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicReplyPagination extends Paginator {

    public String topicId;

    public TopicReplyPagination(String name, Class itemClazz) {
        super(name, itemClazz);
    }
    
    @Override
    public void fromJSON(JSONObject json, String type) {
        super.fromJSON(json, type);
        
        // json must be non-null here, and an absent topic_id becomes an empty string.
        topicId = json.optString("topic_id");
        
        JSONArray objectArray = json.optJSONArray(itemsKey);
        int arrLen = objectArray == null ? 0 : objectArray.length();
        JSONObject objectJson = null;
        // A new list on each call keeps earlier pages' entries out. Entries whose instantiation
        // fails are logged and left out.
        items = new ArrayList<JsonParsable>();
        for(int i=0; i<arrLen; i++) {
            try {
                if(itemClass != null && JsonParsable.class.isAssignableFrom(itemClass)) {
                    JsonParsable item = (JsonParsable)itemClass.newInstance();
                    objectJson = objectArray.optJSONObject(i);
                    item.fromJSON(objectJson, type);
                    items.add(item);
                }
            } catch (InstantiationException e) {
                KTLog.error("KTTopicReplyPagination", "", e);
            } catch (IllegalAccessException e) {
                KTLog.error("KTTopicReplyPagination", "", e);
            }
        }
    }
}
