/*
 * Represents a group chat target keyed by an id fixed at construction. Its name lives in the
 * inherited nickname field, so getName, getNickname and the JSON form always agree.
 */
package com.elmetia.chat;

/**
 * A chat group; its name is what lists show as its nickname.
 */
public class KTChatGroup extends KTChatTarget {

    private final String groupId;
    private int memberCount;

    public KTChatGroup(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public String getId() {
        return groupId;
    }

    public String getName() {
        return nickname;
    }

    /**
     * Writes the inherited nickname, so getNickname and KTChatTarget.toJson show the new name as
     * well.
     */
    public void setName(String name) {
        this.nickname = name;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }
}
