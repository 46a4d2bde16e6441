/*
 * Models one reply to a topic, filled from JSON by fromJSON (directly or via parse) and read
 * through the TopicData accessors. Parsing nests other models: the creator becomes a UserModel,
 * each "answers" entry a ReplyAnswer, and an embedded "topic" a Topic, which getParent then
 * returns. isRemoved treats a reply with no text, no images and no topic as removed.
 */
package com.elmetia.model;

import android.text.TextUtils;

import com.elmetia.core.Identifiable;
import com.elmetia.topic.adapter.TopicData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reply model.
 *
 */
public class Reply implements Identifiable, TopicData, JsonParsable {
    public long replyId;
    public long topicId;
    public String content;
    public UserModel targetUser;
    public UserModel creator;
    public long createTime;
    public ArrayList<String> images;
    public int likeCount;
    public int reportedState;
    public boolean locked;
    public boolean topped;
    public int likedState;
    public int answerMore;
    public Topic topic;
    public ArrayList<ReplyAnswer> answers;
    public long extraTime;
    public int dislikeCount;

    /**
     * The id is the decimal form of replyId, so an unparsed reply reports "0".
     */
    @Override
    public String getId() {
        return String.valueOf(this.replyId);
    }

    @Override
    public VideoModel getVideo() {
        return null;
    }

    @Override
    public TopicData getParent() {
        return this.topic;
    }

    @Override
    public String getHeading() {
        return null;
    }

    @Override
    public CharSequence getContent() {
        // Returns the raw content string through getContent2; no link spans are applied here.
        return getContent2();
    }

    @Override
    public List<String> getImages() {
        return images;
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
        // For example, a reply with empty content and no images but a non-null topic still counts
        // as present.
        return TextUtils.isEmpty(content) && (images == null || images.isEmpty()) && topic == null;
    }

    public String getContent2() {
        return content;
    }

    public boolean isVisible() {
        // True only when both flags are false, so a locked reply is hidden whatever topped holds.
        return !topped && !locked;
    }

    /**
     * Parse json data.
     *
     * @param json
     * @return Reply decoded from json.
     */
    public static final Reply parse(JSONObject json) {
        Reply reply = new Reply();
        reply.fromJSON(json, null);
        return reply;
    }

    @Override
    public void fromJSON(JSONObject json, String tag) {
        // Null JSON leaves every field at its previous value.
        if (json != null) {
            this.replyId = json.optLong("reply_id");
            this.topicId = json.optLong("topic_id");
            this.content = json.optString("content");
            JSONObject creatorJson = json.optJSONObject("creator");
            if (creatorJson != null) {
                this.creator = UserModel.create(creatorJson);
            }
            this.topped = json.optInt("topped") < 0;
            this.locked = json.optInt("locked") > 0;
            this.createTime = json.optLong("create_time");
            this.likeCount = json.optInt("like_count");
            this.dislikeCount = json.optInt("dislike_count");
            this.answerMore = json.optInt("answer_more");
            JSONArray images = json.optJSONArray("images");
            // A missing images array still yields an empty list, so images is non-null after any
            // non-null parse; each entry's "url" is taken, empty strings included.
            int count = images == null ? 0 : images.length();
            this.images = new ArrayList<String>();
            for (int i = 0; i < count; i++) {
                String image = images.optJSONObject(i).optString("url");
                this.images.add(image);
            }
            JSONArray jsonAnswers = json.optJSONArray("answers");
            // Unlike images, answers stays untouched (null on a fresh object) when the array is
            // absent.
            if (jsonAnswers != null) {
                this.answers = new ArrayList<ReplyAnswer>();
                for (int i = 0; i < jsonAnswers.length(); i++) {
                    ReplyAnswer answer = new ReplyAnswer();
                    answer = ReplyAnswer.parse(jsonAnswers.optJSONObject(i));
                    answers.add(answer);
                }
            }

            JSONObject jsonTopic = json.optJSONObject("topic");
            if (jsonTopic != null) {
                topic = Topic.parse(jsonTopic);
            }
            // is_liked and is_reported stay raw integers here, whereas Topic turns them into
            // booleans.
            this.likedState = json.optInt("is_liked");
            this.reportedState = json.optInt("is_reported");
        }
    }
}
