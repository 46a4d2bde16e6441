/*
 * Process-wide static registry keyed by position name. Registering a second position under the
 * same name replaces the first, so getPosition returns the latest one.
 */
package com.elmetia.promotion;

import java.util.HashMap;

/**
 * The promotion positions an ad provider has registered, by name.
 */
public class KTPromoteManager {
    /**
     * Only touched inside the two synchronized methods, so every access holds the class lock.
     */
    private static final HashMap<String, KTPromotePosition> positions = new HashMap<String, KTPromotePosition>();

    /** Called by the ad provider for each position it fills. */
    public static synchronized void register(KTPromotePosition position) {
        positions.put(position.name, position);
    }

    /** The position of that name, or null when no ad provider fills it. */
    public static synchronized KTPromotePosition getPosition(String name) {
        return positions.get(name);
    }
}
