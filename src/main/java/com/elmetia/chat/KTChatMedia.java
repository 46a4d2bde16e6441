/*
 * Holds the file details of one voice or image message: where its file lives, the server's id for
 * it, its voice length, and a download state that takes one of the three constants below.
 */
package com.elmetia.chat;

/**
 * The file of an image (type 2) or voice (type 1) message. localPath is the file the sender
 * recorded or picked, filePath the file on this device (a downloaded copy for incoming messages).
 */
public class KTChatMedia {

    public static final int stateRemote = 0;
    public static final int stateDownloading = 1;
    public static final int stateReady = 2;

    public String localPath;
    public String filePath;
    /** The server's id of the uploaded file. */
    public String mediaId;
    /** Voice length in ms. */
    public long duration;
    public int state;

    public KTChatMedia() {
    }

    /** Voice length in whole seconds, rounded. */
    public int getDuration() {
        // Adding 500 before the integer division rounds half up: 1499 ms gives 1 and 1500 ms gives
        // 2.
        return (int) ((duration + 500) / 1000);
    }
}
