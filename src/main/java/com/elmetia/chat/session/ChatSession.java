/*
 * Keeps one conversation on the device: its target, its creator and an oldest-first message list.
 */
package com.elmetia.chat.session;

import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatTarget;

import java.util.ArrayList;

/**
 * One conversation kept on the device: who it is with, who opened it, and its messages, oldest
 * first. shownCount is how many of the newest messages the open chat page has been given.
 */
public class ChatSession {

    public KTChatTarget target;
    public String creatorId;
    /**
     * The list reference is final, so anyone holding it sees later additions; change it in place
     * rather than replacing it.
     */
    public final ArrayList<KTChatMessage> messages = new ArrayList<KTChatMessage>();
    public int shownCount;

    public ChatSession(KTChatTarget target, String creatorId) {
        this.target = target;
        this.creatorId = creatorId;
    }
}
