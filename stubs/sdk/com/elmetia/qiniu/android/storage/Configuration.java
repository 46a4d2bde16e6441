/*
 * Stand-in for the upload service's Android SDK (Qiniu, shaded and shrunk to these names), which
 * cannot be had. Only the members the SDK calls are here.
 */
package com.elmetia.qiniu.android.storage;

import com.elmetia.qiniu.android.common.Zone;
import com.elmetia.qiniu.android.storage.persistent.FileRecorder;

/**
 * Upload settings. The stand-in sends each file as one multipart form in pieces of chunkSize
 * bytes; the put threshold and the recorder (resumable uploads) are taken but not stood in for.
 */
public final class Configuration {
    public final int chunkSize;
    public final int putThreshold;
    public final int connectTimeout;
    public final int responseTimeout;
    public final FileRecorder recorder;
    public final b keyGen;
    public final Zone zone;

    private Configuration(Builder builder) {
        chunkSize = builder.chunkSize;
        putThreshold = builder.putThreshold;
        connectTimeout = builder.connectTimeout;
        responseTimeout = builder.responseTimeout;
        recorder = builder.recorder;
        keyGen = builder.keyGen;
        zone = builder.zone;
    }

    public static class Builder {
        private int chunkSize = 256 * 1024;
        private int putThreshold = 512 * 1024;
        private int connectTimeout = 10;
        private int responseTimeout = 60;
        private FileRecorder recorder;
        private b keyGen;
        private Zone zone = Zone.a;

        /** Chunk size in bytes. */
        public Builder a(int size) {
            chunkSize = size;
            return this;
        }

        /** Size in bytes above which uploads are resumable. */
        public Builder b(int size) {
            putThreshold = size;
            return this;
        }

        /** Connect timeout in seconds. */
        public Builder c(int seconds) {
            connectTimeout = seconds;
            return this;
        }

        /** Response timeout in seconds. */
        public Builder d(int seconds) {
            responseTimeout = seconds;
            return this;
        }

        public Builder a(FileRecorder fileRecorder) {
            recorder = fileRecorder;
            return this;
        }

        public Builder a(FileRecorder fileRecorder, b keyGenerator) {
            recorder = fileRecorder;
            keyGen = keyGenerator;
            return this;
        }

        public Builder a(Zone z) {
            zone = z;
            return this;
        }

        public Configuration a() {
            return new Configuration(this);
        }
    }
}
