/*
 * Static size and limit values shared by the image, upload and video code. Only the nested
 * Signature has logic: it merges the server's signature values into its defaults.
 */
package com.elmetia.core;

import android.content.Context;

import org.json.JSONObject;

/**
 * Image and video sizes and limits. The image sizes (px) follow the bitmap caches: thumbnail
 * 180, normal 480, large 1280. The video limits and the signature come from the base info's
 * video_config.
 */
public class ImageConfig {

    public static int avatarSize = 160;
    public static int thumbnailSize = 180;
    public static int iconSize = 120;
    public static int defaultSize = 480;
    public static int CONTENT_SIZE = 1280;
    public static int thumbWidth = 320;
    public static int thumbHeight = 180;
    public static int coverSize = 360;
    public static int voteImageSize = 240;
    public static int cropSize = 640;

    /** JPEG quality of uploaded images */
    public static int compressQuality = 80;

    /** images per topic */
    public static int maxImageCount = 9;

    /** image cells shown in a topic's grid */
    public static int maxGridImages = 3;

    /** a left title bar button (quick home) replaces the page's close button */
    public static boolean enableQuickHome;

    /** the timestamp sent with cached list requests */
    public static long cacheTimestamp;

    /** longest video, ms (video_config.duration) */
    public static long maxDuration = 5 * 60 * 1000L;

    /** largest video file, bytes (video_config.length) */
    public static long maxLength = 50 * 1024 * 1024L;

    /** the video signature overlay (video_config.signature) */
    public static final Signature signature = new Signature();

    /**
     * Mutable timing and padding of the signature overlay. parse updates the single shared
     * instance in place.
     */
    public static class Signature {
        /** how long the signature plays, ms */
        public int duration = 6000;
        /** when in the video the signature appears, ms */
        public int delayMs = 1000;
        /** padding around the signature bubble, dp */
        public float horizontalPadding = 20;
        public float verticalPadding = 20;

        /**
         * Reads {duration (s), delay (s), horizontal_padding, vertical_padding}; missing keys keep
         * the current values.
         */
        public void parse(JSONObject json) {
            // A null object leaves every value unchanged.
            if (json != null) {
                // The server sends seconds and the field holds milliseconds. {"duration": 8} gives
                // 8000. With no key, the default 6000 becomes 6 and then 6000 again.
                duration = json.optInt("duration", duration / 1000) * 1000;
                delayMs = json.optInt("delay", delayMs / 1000) * 1000;
                // The paddings are taken as given, with no unit conversion.
                horizontalPadding = (float) json.optDouble("horizontal_padding", horizontalPadding);
                verticalPadding = (float) json.optDouble("vertical_padding", verticalPadding);
            }
        }
    }

    private static final String SDK_VERSION = "1.2";

    public static String getSdkVersion(Context context) {
        return SDK_VERSION;
    }
}
