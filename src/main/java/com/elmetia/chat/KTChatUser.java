/*
 * Represents a user chat target whose id is the public userId field. Through KTChatTarget's JSON
 * only the id, nickname and avatar survive, so blocked is lost there.
 */
package com.elmetia.chat;

/**
 * A chat user. Chat user ids are the SDK's user ids.
 */
public class KTChatUser extends KTChatTarget {

    public String userId;

    /** The current chat user has blocked this user: nothing this user sends is delivered. */
    public boolean blocked;

    public KTChatUser() {
    }

    @Override
    public String getId() {
        return userId;
    }
}
