/*
 * Represents one feed entry that is either a topic reply (type 0) or an answer to a reply (type
 * 1), parsed from JSON and exposed through TopicData. fromJSON uses the type field to choose which
 * nested objects to build, and isRemoved then decides from those objects whether the entry has
 * content. Every getter except getHeading checks isRemoved first (getContent does so through
 * getText). It then reads from reply for topics or from replyAnswer for answers, so it never
 * touches a missing object. Any other type value counts as removed and yields null or 0.
 */
package com.elmetia.model;

import com.elmetia.topic.adapter.TopicData;

import java.util.List;

import org.json.JSONObject;

public class FeedItem2 implements TopicData, JsonParsable {

    public static final int TYPE_TOPIC   = 0;

    public static final int TYPE_ANSWER = 1;

    public int             type;

    public Topic  topic;

    public Reply       reply;

    public ReplyAnswer replyAnswer;

    public ReplyAnswer targetReplyAnswer;

    /**
     * For a topic entry, topic and reply are built only when their keys are present; an absent
     * reply leaves the entry marked removed.
     */
    private void parseTopic(JSONObject json) {
        if (json.has("topic")) {
            topic = new Topic();
            topic.fromJSON(json.optJSONObject("topic"), null);
        }
        if (json.has("reply")) {
            reply = new Reply();
            reply.fromJSON(json.optJSONObject("reply"), null);
        }
    }

    private void parseReplyAnswer(JSONObject json) {
        if (json.has("reply_answer")) {
            replyAnswer = new ReplyAnswer();
            replyAnswer.fromJSON(json.optJSONObject("reply_answer"), null);
        }
        if (json.has("target_reply_answer")) {
            targetReplyAnswer = new ReplyAnswer();
            targetReplyAnswer.fromJSON(json.optJSONObject("target_reply_answer"), null);
        }
        // The reply is read only when no target answer was found, so it serves as the fallback
        // parent for an answer.
        if (targetReplyAnswer == null && json.has("reply")) {
            reply = new Reply();
            reply.fromJSON(json.optJSONObject("reply"), null);
        }
    }

    @Override
    public TopicData getParent() {
        if (isRemoved() == false) {
            if (type == TYPE_TOPIC) {
                return topic;
            } else if (type == TYPE_ANSWER) {
                // A non-removed answer always has replyAnswer, so this returns targetReplyAnswer
                // when one was parsed and otherwise reply, which may be null.
                return replyAnswer != null && targetReplyAnswer != null ? targetReplyAnswer
                        : reply;
            }
        }
        return null;
    }

    @Override
    public String getHeading() {
        return null;
    }

    @Override
    public CharSequence getContent() {
        return getText();
    }

    @Override
    public List<String> getImages() {
        if (isRemoved() == false) {
            if (type == TYPE_TOPIC) {
                return reply.getImages();
            } else if (type == TYPE_ANSWER) {
                return replyAnswer.getImages();
            }
        }
        return null;
    }

    @Override
    public UserModel getUser() {
        if (isRemoved() == false) {
            if (type == TYPE_TOPIC) {
                return reply.creator;
            } else if (type == TYPE_ANSWER) {
                return replyAnswer.creator;
            }
        }
        return null;
    }

    @Override
    public long getTime() {
        if (isRemoved() == false) {
            if (type == TYPE_TOPIC) {
                return reply.createTime;
            } else if (type == TYPE_ANSWER) {
                return replyAnswer.createTime;
            }
        }
        return 0;
    }

    @Override
    public void fromJSON(JSONObject json, String key) {
        if (json == null) {
            return;
        }

        // A missing type reads as 0, so an entry with no type key is parsed as a topic.
        type = json.optInt("type");

        switch (type) {
        case TYPE_TOPIC:
            parseTopic(json);
            break;
        case TYPE_ANSWER:
            parseReplyAnswer(json);
            break;
        }
    }

    @Override
    public VideoModel getVideo() {
        if (isRemoved() == false) {
            if (type == TYPE_TOPIC) {
                return reply.getVideo();
            } else if (type == TYPE_ANSWER) {
                return replyAnswer.getVideo();
            }
        }
        return null;
    }

    @Override
    public String getId() {
        if (isRemoved() == false) {
            if (type == TYPE_TOPIC) {
                // Topic entries use the reply's extraTime, turned into a string, as their
                // identifier; answers use replyAnswerId.
                return reply.extraTime + "";
            } else if (type == TYPE_ANSWER) {
                return replyAnswer.replyAnswerId + "";
            }
        }
        return null;
    }

    @Override
    public boolean isRemoved() {
        if (type == TYPE_TOPIC) {
            return reply == null;
        } else if (type == TYPE_ANSWER) {
            return replyAnswer == null;
        }
        // Unknown types are always treated as removed.
        return true;
    }

    public String getText() {
        if (isRemoved() == false) {
            if (type == TYPE_TOPIC) {
                return reply.content;
            } else if (type == TYPE_ANSWER) {
                return replyAnswer.content;
            }
        }
        return null;
    }

}
