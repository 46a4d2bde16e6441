/*
 * Gives users and groups a common base: an abstract id plus a nickname and an avatar URL. It
 * converts any target to and from a small JSON object. The kind field records which subclass to
 * rebuild, and only the id, nickname and avatar survive the round trip.
 */
package com.elmetia.chat;

import com.elmetia.core.Identifiable;

import org.json.JSONObject;

/**
 * Who a chat session is with: a user (KTChatUser) or a group (KTChatGroup). Lists find a target's
 * row by its id.
 */
public abstract class KTChatTarget implements Identifiable {

    protected String nickname;
    protected String avatarUrl;

    public abstract String getId();

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /**
     * kind is "group" only for KTChatGroup instances; every other subclass is written as "user".
     * putOpt leaves out a null nickname or avatar instead of writing a null.
     */
    JSONObject toJson() throws Exception {
        JSONObject json = new JSONObject();
        json.put("kind", this instanceof KTChatGroup ? "group" : "user");
        json.put("id", getId());
        json.putOpt("nickname", nickname);
        json.putOpt("headurl", avatarUrl);
        return json;
    }

    /**
     * Any kind other than "group", including a missing one, rebuilds a KTChatUser. A missing id
     * becomes the empty string. Group member counts and the user blocked flag are not in the JSON,
     * so they come back as 0 and false.
     */
    static KTChatTarget fromJson(JSONObject json) {
        KTChatTarget target;
        if ("group".equals(json.optString("kind"))) {
            target = new KTChatGroup(json.optString("id"));
        } else {
            KTChatUser user = new KTChatUser();
            user.userId = json.optString("id");
            target = user;
        }
        // The null defaults keep a missing nickname or avatar null, matching what toJson left out.
        // These protected fields can be set here because subclasses share this package.
        target.nickname = json.optString("nickname", null);
        target.avatarUrl = json.optString("headurl", null);
        return target;
    }
}
