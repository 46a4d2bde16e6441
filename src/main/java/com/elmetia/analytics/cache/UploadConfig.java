package com.elmetia.analytics.cache;

/**
 * When EventUploader flushes its batch and how many records it keeps cached.
 */
class UploadConfig {

    /** flush when this long (ms) has passed since the last flush */
    long flushInterval = EventUploader.flushDelayMs;

    /** flush when more records than this are waiting */
    int maxPendingRecords = 10;

    /** the most records kept in the cache file */
    int maxCachedRecords = 100;

    /** the oldest records dropped at a time when the cache is over its limit; must be > 0 */
    int trimCount = 10;
}
