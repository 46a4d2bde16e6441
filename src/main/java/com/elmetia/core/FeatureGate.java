/*
 * features is a bitmask read by isEnabled. -1L has every bit set.
 */
package com.elmetia.core;

/**
 * Switches for single client features, one bit each (2048 screenshot sharing, 4096 picking
 * images from the album, 8388608 email binding from the settings page, 16777216 editable user
 * name). All are on unless the game clears bits in features.
 */
public class FeatureGate {
    public static long features = -1L;

    public static boolean isEnabled(long bit) {
        // Every bit of the mask must be set. With features 6144, isEnabled(2048) is true and
        // isEnabled(8192) is false.
        return (features & bit) == bit;
    }
}
