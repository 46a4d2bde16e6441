/*
 * Callback interface through which list rows report a user action to their owner.
 */
package com.elmetia.core.ui;

import com.elmetia.core.ListItem;

/**
 * Receives what a list row reports: the row, the action code it sends and the data that goes with
 * it (usually the row's model).
 */
public interface ActionListener {

    void onItemAction(ListItem item, int action, Object data);
}
