/*
 * Stand-in for the upload service's Android SDK (Qiniu, shaded and shrunk to these names), which
 * cannot be had. Only the members the SDK calls are here.
 */
package com.elmetia.qiniu.android.storage;

import java.io.File;

/**
 * Key generator of upload records: gives the record key of an upload of a file.
 */
public interface b {
    String a(String key, File file);
}
