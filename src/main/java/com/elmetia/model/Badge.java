package com.elmetia.model;

import com.elmetia.core.Identifiable;

/**
 * The id is the unread count, so two badges with equal unread compare as the same id.
 */
public class Badge implements Identifiable {
    public int unread;
    public int total;
    public int mentions;

    @Override
    public String getId() {
        return String.valueOf(unread);
    }
}
