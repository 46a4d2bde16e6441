/*
 * A single mutable flag that the text binding reads and sets; it starts false, which means
 * collapsed.
 */
package com.elmetia.core;

/**
 * Whether a long text shown collapsed (PageUtils.setupExpandableText) has been expanded; kept
 * with the row so a rebind keeps the text open.
 */
public class ExpandState {
    public boolean expanded;
}
