/*
 * Holds the SDK's global switches as static fields. update() recomputes the server-driven ones
 * (enabled, initialized, the start tab and the video flags) from KTBaseInfo, while the layout
 * fields keep their build defaults. The nested FeatureFlags decides whether video can be used by
 * checking the system version, then the presence of the plugin class, then the server switch.
 * videoSignature is derived from that result. Readers see whatever the last update() left, so
 * update() must run again whenever the base info changes.
 */
package com.elmetia.core;

import android.os.Build;

import com.elmetia.core.feature.FeatureStatus;
import com.elmetia.model.KTBaseInfo;

/**
 * The SDK's switches. The server-driven ones are computed by update() from the base info
 * (KTBaseInfo), which calls it after each parse; the others give the layout of this build.
 */
public class SdkConfig {

    /** the base info is loaded, enabled and allows the overlay (KTBaseInfo.isEnabled) */
    public static boolean enabled;

    /** a base info has been parsed */
    public static boolean initialized;

    /** the hot page (cross promotion, switch cp_moregame) is tab 1000; else the inbox */
    public static boolean hotPageEnabled;

    /** the overlay opens on tab 1000 */
    public static boolean defaultModuleEnabled;

    /** with tab 1000 off, the overlay opens on the friends tab 1002 */
    public static boolean secondaryModuleEnabled;

    // the layout of this build
    public static boolean tabBarEnabled = true;
    public static boolean topicEnabled = true;
    public static boolean chatEnabled = true;
    /**
     * update() copies this into secondaryModuleEnabled, so a change here reaches that flag only at
     * the next update().
     */
    public static boolean friendsEnabled = true;
    public static boolean communityEnabled = true;
    public static boolean bindingEnabled = true;
    public static boolean standaloneMode = true;
    public static boolean strongNoticeEnabled = true;
    public static boolean inboxClearEnabled = true;
    public static boolean profileCheckEnabled = true;
    public static boolean friendInviteEnabled = true;
    public static boolean soundEnabled = true;
    public static boolean privacyEnabled = false;
    public static boolean showBackButton = false;
    public static boolean windowMode = false;
    public static boolean orientationStyled = false;
    public static boolean landscapeEnabled = false;
    public static boolean framed = false;
    public static boolean cardLayout = false;

    /** the video signature (function_switches.video_signature), only where video is usable */
    public static final Feature videoSignature = new Feature();

    /**
     * A flag the game can read but not set: enabled is package-private and is written by update()
     * as video support and server switch 5 together.
     */
    public static class Feature {
        boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * The video feature gate: the server's "video" switch, a system that can play and record it
     * and the upload plugin in the app.
     */
    public static class FeatureFlags {
        static final String VIDEO_PLUGIN = "com.lanvotec.plugin.video.qiniu.KTPluginQiniu";

        /**
         * Computed when FeatureFlags is first touched, which can be before any base info is
         * parsed; update() recomputes it so the server switch is taken into account.
         */
        static FeatureStatus videoStatus = computeVideoStatus();

        public static FeatureStatus getVideoStatus() {
            return videoStatus;
        }

        public static boolean isVideoEnabled() {
            return videoStatus.supported;
        }

        /**
         * The checks run in a fixed order and record only the first failure. For example, a new
         * system with the plugin present but switch 3 off gives supported false and reason
         * "switch". reason stays null when supported.
         */
        static FeatureStatus computeVideoStatus() {
            FeatureStatus status = new FeatureStatus();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                status.reason = "osVersion";
            } else if (!hasClass(VIDEO_PLUGIN)) {
                status.reason = "plugin";
            } else if (!KTBaseInfo.isSwitchOn(3)) {
                status.reason = "switch";
            } else {
                status.supported = true;
            }
            return status;
        }

        private static boolean hasClass(String name) {
            try {
                // The one-argument forName also initializes the class, and the catch takes any
                // Throwable, so a plugin whose static setup fails counts as missing too.
                Class.forName(name);
                return true;
            } catch (Throwable e) {
                return false;
            }
        }
    }

    /**
     * Recomputes the server-driven switches from the base info.
     */
    public static void update() {
        enabled = KTBaseInfo.isEnabled();
        initialized = KTBaseInfo.isLoaded();
        hotPageEnabled = KTBaseInfo.isSwitchOn(1);
        defaultModuleEnabled = hotPageEnabled;
        secondaryModuleEnabled = friendsEnabled;
        // This must run before videoSignature below, which reads it; reversing the two lines would
        // derive the signature from the previous status.
        FeatureFlags.videoStatus = FeatureFlags.computeVideoStatus();
        videoSignature.enabled = FeatureFlags.videoStatus.supported && KTBaseInfo.isSwitchOn(5);
    }
}
