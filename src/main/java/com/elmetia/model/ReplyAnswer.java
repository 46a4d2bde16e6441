/*
 * Models an answer nested under a reply, filled from JSON by fromJSON or parse and read through
 * the TopicData accessors. It records its own id along with the owning reply and topic ids, plus
 * creator and target users as UserModel objects. getParent returns the answer itself, getImages
 * returns null, and isRemoved depends on content alone.
 */
package com.elmetia.model;

import android.text.TextUtils;

import com.elmetia.core.Identifiable;
import com.elmetia.topic.adapter.TopicData;

import java.util.List;

import org.json.JSONObject;

/**
 * ReplyAnswer
 *
 */
public class ReplyAnswer implements Identifiable, TopicData, JsonParsable {
    public long replyAnswerId;
    public long replyId;
    public long topicId;
    public String content;
    public UserModel creator;
    public UserModel targetUser;
    public long createTime;

    @Override
    public String getId() {
        // A fresh or unparsed answer reports id "0".
        return String.valueOf(this.replyAnswerId);
    }

    @Override
    public VideoModel getVideo() {
        return null;
    }

    @Override
    public TopicData getParent() {
        return this;
    }

    @Override
    public String getHeading() {
        return null;
    }

    @Override
    public CharSequence getContent() {
        return getContent3();
    }

    public String getContent3() {
        return content;
    }

    @Override
    public List<String> getImages() {
        return null;
    }

    @Override
    public UserModel getUser() {
        return creator;
    }

    @Override
    public long getTime() {
        return createTime;
    }

    @Override
    public boolean isRemoved() {
        // Only empty or null content counts as removed; an answer with text is kept whatever its
        // users hold.
        return TextUtils.isEmpty(content);
    }

    /**
     * Parse json data.
     *
     * @param json
     * @return ReplyAnswer decoded from json.
     */
    public static final ReplyAnswer parse(JSONObject json) {
        ReplyAnswer replyAnswer = new ReplyAnswer();
        replyAnswer.fromJSON(json, null);
        return replyAnswer;
    }

    @Override
    public void fromJSON(JSONObject json, String tag) {
        // Null JSON leaves all fields as they were; present JSON overwrites ids, content and time,
        // but creator and target are replaced only when their objects exist.
        if (json != null) {
            this.replyId = json.optLong("reply_id");
            this.topicId = json.optLong("topic_id");
            this.content = json.optString("content");
            this.replyAnswerId = json.optLong("reply_answer_id");
            JSONObject creatorJson = json.optJSONObject("creator");
            if (creatorJson != null) {
                this.creator = UserModel.create(creatorJson);
            }
            JSONObject targetJson = json.optJSONObject("target_user");
            if (targetJson != null) {
                this.targetUser = UserModel.create(targetJson);
            }
            this.createTime = json.optLong("create_time");

        }
    }
}
