package com.elmetia.core;

/**
 * Row helper of the topic rows (TopicAdapter keeps one; no member of it is used yet).
 */
public class ItemHelper {
}
