/*
 * Plain holder; type is 0 by default, which is not the tip type.
 */
package com.elmetia.model;

/**
 * One search keyword: a stored history entry, or a server tip (type 2).
 */
public class SearchHistoryItem {
    public int type;
    public String keyword;
}
