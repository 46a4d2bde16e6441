/*
 * Holds the batching limits that UmaAnalytics reads and the address its events are posted to.
 */
package com.elmetia.analytics.uma;

/**
 * When UmaAnalytics flushes its batch, how many events it keeps cached, and where it posts them.
 */
class UmaConfig {

    /**
     * The log endpoint, a setting: the system property "elmetia.uma.url" as it is at the upload,
     * by default the log service on this machine.
     */
    static String uploadUrl() {
        // The property is read on every call, so changing it affects the next upload without a
        // restart.
        return System.getProperty("elmetia.uma.url", "http://localhost:8080/app_logs");
    }

    /** flush when this long has passed since the last flush */
    long flushIntervalMs = 30000;

    /** flush when more events than this are waiting */
    int flushEventCount = 10;

    /** the most events kept in the cache file */
    int maxCachedEvents = 100;

    /** the oldest events dropped at a time when the cache is over its limit; must be > 0 */
    int trimBatchSize = 10;
}
