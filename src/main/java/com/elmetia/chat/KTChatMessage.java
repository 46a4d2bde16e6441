/*
 * Carries one message between the chat pages and the server. Its tag is the client id that pages
 * use to find its row. Once the server answers a send, update copies the server-assigned fields
 * into this same instance, so references held by lists stay current.
 */
package com.elmetia.chat;

/**
 * One chat message. type: 1 voice, 2 image, 3 text, 4 "a friendship opened this session" tip.
 * status: 1 incoming unread, 2 incoming read (voice: heard), 3 sending, 4 sent, 5 failed.
 * tag is the client's id of the message (set when it is sent or recorded), messageId the
 * server's. time is in ms, 0 when unknown.
 */
public class KTChatMessage implements com.elmetia.core.Identifiable {

    public String tag;
    public String messageId;
    public int type;
    public int status;
    public String content;
    public long time;
    public KTChatTarget sender;
    public KTChatTarget receiver;
    public KTChatMedia media;
    public boolean playing;

    /**
     * Kept as the given array reference, not a copy; getExtendInfo hands back that same array.
     */
    private byte[] extra;

    public KTChatMessage() {
    }

    /** The key of the message's row in the chat page (its client id, tag). */
    @Override
    public String getId() {
        return tag;
    }

    /** Sender details sent along with the message: JSON {"sender_nickname","sender_headurl"}. */
    public void setExtra(byte[] extra) {
        this.extra = extra;
    }

    public byte[] getExtendInfo() {
        return extra;
    }

    /**
     * Takes in what the server answered for this message (its id, time and send state).
     */
    public void update(KTChatMessage result) {
        // A null result leaves the message untouched, and merging a message into itself would
        // change nothing.
        if (result == null || result == this) {
            return;
        }
        // Only server-assigned fields are taken; tag, content, type, sender, receiver and playing
        // keep their local values.
        messageId = result.messageId;
        time = result.time;
        status = result.status;
        // mediaId is copied only when both messages carry media. The local paths, duration and
        // download state stay as they were.
        if (result.media != null && media != null) {
            media.mediaId = result.media.mediaId;
        }
    }
}
