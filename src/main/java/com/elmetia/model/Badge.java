package com.elmetia.model;

import com.elmetia.core.Identifiable;

/**
 * The id is total, the row tag its profile row is looked up by.
 */
public class Badge implements Identifiable {
    public int unread;
    public int total;
    public int mentions;

    @Override
    public String getId() {
        return String.valueOf(total);
    }
}
