/*
 * Stand-in for the upload service's Android SDK (Qiniu, shaded and shrunk to these names), which
 * cannot be had. Only the members the SDK calls are here.
 */
package com.elmetia.qiniu.android.storage.persistent;

import java.io.File;
import java.io.IOException;

/**
 * Directory for records of resumable uploads. The stand-in makes the directory but keeps no
 * records: it sends every file in one request.
 */
public final class FileRecorder {
    public final String directory;

    public FileRecorder(String directory) throws IOException {
        this.directory = directory;
        File dir = new File(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
    }
}
