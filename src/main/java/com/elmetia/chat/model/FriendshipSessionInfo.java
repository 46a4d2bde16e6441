/*
 * Holds the content of a type-4 chat message: the id of the user who opened the session.
 */
package com.elmetia.chat.model;

/**
 * What a type-4 message says: a friendship opened the session, and senderId is the user who
 * opened it (the one who accepted the friend request).
 */
public class FriendshipSessionInfo {

    public String senderId;

    public FriendshipSessionInfo(String senderId) {
        this.senderId = senderId;
    }
}
