/*
 * Wraps the FriendshipSessionInfo of a type-4 message for display in a session list.
 */
package com.elmetia.chat.tooltip;

import com.elmetia.chat.model.FriendshipSessionInfo;

/**
 * The tip a session list shows for a type-4 message.
 */
public class FriendshipTooltip {

    public final FriendshipSessionInfo info;

    public FriendshipTooltip(FriendshipSessionInfo info) {
        this.info = info;
    }
}
