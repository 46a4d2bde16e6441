/*
 * Stand-in for the upload service's Android SDK (Qiniu, shaded and shrunk to these names), which
 * cannot be had. Only the members the SDK calls are here.
 */
package com.elmetia.qiniu.android.storage;

/**
 * Cancel signal, polled while an upload runs: true stops it.
 */
public interface e {
    boolean a();
}
