/*
 * ListItem.getKey and ItemAdapter.findPosition use this to find a row by its model's id.
 */
package com.elmetia.core;

/**
 * A model with an id, the key that lists and stores find it by.
 */
public interface Identifiable {
    String getId();
}
