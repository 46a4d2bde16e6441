/*
 * Parses one activity-feed entry from JSON and exposes it through TopicData, so feed code can
 * render it like a topic. fromJSON maps the string "type" to an int code and fills actor, topic
 * and reply from nested objects. The getters then read those fields, and most topic-style
 * accessors return null or false.
 */
package com.elmetia.model;

import android.text.TextUtils;

import com.elmetia.core.Identifiable;
import com.elmetia.topic.adapter.TopicData;

import java.util.List;

import org.json.JSONObject;

public class ActivityItem implements Identifiable, TopicData, JsonParsable {
    public UserModel actor;
    public Topic topic;
    public Reply reply;

    public String createTime;

    // 1 话题, 2 回复, 3 赞话题, 4 赞回复
    public int type = 0;

    @Override
    public String getId() {
        return null;
    }

    @Override
    public UserModel getUser() {
        return actor;
    }

    public String getText() {
        return null;
    }

    @Override
    public long getTime() {
        // Returns 0 if create_time was missing, since optString then gives an
        // empty string.
        if(TextUtils.isEmpty(createTime)) {
            return 0;
        }
        return Long.valueOf(createTime);
    }

    @Override
    public void fromJSON(JSONObject json, String cachedJson) {
        // Mapping: "topic" gives 1, "reply" gives 2, "like_topic" gives 3 and "like_reply" gives
        // 4. A missing or unrecognised type leaves type at its current value, which is 0 for a
        // fresh object.
        String typeStr = json.optString("type");
        if(!TextUtils.isEmpty(typeStr)) {
            if("topic".equals(typeStr)) {
                type = 1;
            } else if("like_topic".equals(typeStr)) {
                type = 3;
            } else if("like_reply".equals(typeStr)) {
                type = 4;
            } else if("reply".equals(typeStr)) {
                type = 2;
            }
        }
        createTime = json.optString("create_time");

        // Each nested object is parsed only when present, so actor, topic and reply stay null for
        // entries that lack them.
        JSONObject actorObj = json.optJSONObject("actor");
        if(actorObj != null) {
            actor = UserModel.create(actorObj);
        }
        JSONObject topicObj = json.optJSONObject("topic");
        if(topicObj != null) {
            topic = Topic.parse(topicObj);
        }
        JSONObject replyObj = json.optJSONObject("reply");
        if(replyObj != null) {
            reply = Reply.parse(replyObj);
        }
    }

    @Override
    public VideoModel getVideo() {
        return null;
    }

    @Override
    public TopicData getParent() {
        return null;
    }

    @Override
    public List<String> getImages() {
        // Only types 1 and 2 supply images, from topic and reply. A like entry (3 or 4) returns
        // null even when its topic or reply was parsed.
        switch(type) {
        case 1:
            if(topic != null) {
                return topic.getImages();
            }
            break;
        case 2:
            if(reply != null) {
                return reply.getImages();
            }
            break;
        default:
            break;
        }
        return null;
    }

    @Override
    public String getHeading() {
        return null;
    }

    @Override
    public boolean isRemoved() {
        return false;
    }

    @Override
    public CharSequence getContent() {
        return getText();
    }

}
