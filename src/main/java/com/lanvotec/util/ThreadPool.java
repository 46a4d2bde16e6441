/*
 * Lazily creates one fixed pool of three threads that all callers share. The lock makes concurrent
 * first calls agree on a single instance.
 */
package com.lanvotec.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared pool for background work (file I/O, encryption, ...).
 */
public class ThreadPool {

    private static ExecutorService executor;

    public static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(3);
        }
        return executor;
    }
}
