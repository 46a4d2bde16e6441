/*
 * Stand-in for the upload service's Android SDK (Qiniu, shaded and shrunk to these names), which
 * cannot be had. Only the members the SDK calls are here.
 */
package com.elmetia.qiniu.android.storage;

import java.util.Map;

/**
 * Options of one upload: extra form fields (names starting with "x:"), the file's mime type
 * (null: application/octet-stream), whether a crc32 of the file is sent, and the progress and
 * cancel handlers (either may be null).
 */
public final class UploadOptions {
    final Map<String, String> params;
    final String mimeType;
    final boolean checkCrc;
    final g progressHandler;
    final e cancellationSignal;

    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc,
                         g progressHandler, e cancellationSignal) {
        this.params = params;
        this.mimeType = mimeType != null ? mimeType : "application/octet-stream";
        this.checkCrc = checkCrc;
        this.progressHandler = progressHandler;
        this.cancellationSignal = cancellationSignal;
    }
}
