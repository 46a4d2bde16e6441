/*
 * Stand-in for the upload service's Android SDK (Qiniu, shaded and shrunk to these names), which
 * cannot be had. Only the members the SDK calls are here.
 */
package com.elmetia.qiniu.android.storage;

/**
 * Progress handler of an upload: percent is the part of the file sent, from 0 to 1.
 */
public interface g {
    void a(String key, double percent);
}
