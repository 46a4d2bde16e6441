/*
 * Parses a topic together with its latest reply. The topic is read from the same top-level object,
 * and last_reply is optional; lastReply stays unset when it is absent.
 */
package com.elmetia.model;

import com.elmetia.core.Identifiable;

import org.json.JSONObject;

/**
 * 话题详情和最后一个回复
 */
public class TopicWithReply implements Identifiable, JsonParsable {

    public Topic topic;
    public Reply lastReply;

    @Override
    public void fromJSON(JSONObject json, String key) {
        if (json != null) {
            topic = new Topic();
            topic.fromJSON(json, null);

            JSONObject lastReplyJson = json.optJSONObject("last_reply");
            if (lastReplyJson != null) {
                lastReply = new Reply();
                lastReply.fromJSON(lastReplyJson, null);
            }
        }
    }

    @Override
    public String getId() {
        return null;
    }
}
