/*
 * Stand-in for the upload service's Android SDK (Qiniu, shaded and shrunk to these names), which
 * cannot be had. Only the members the SDK calls are here.
 */
package com.elmetia.qiniu.android.http;

import java.util.HashMap;

/**
 * Outcome of an upload: the HTTP status (-1 network error, -2 cancelled), the error text and the
 * host used, plus statistics the caller fills in: n file size in bytes, o total seconds, p network
 * type.
 */
public final class ResponseInfo {
    public static final int NETWORK_ERROR = -1;
    public static final int CANCELLED = -2;

    public final int statusCode;
    public final String error;
    public final String host;

    public long n;
    public double o;
    public String p;

    public ResponseInfo(int statusCode, String error, String host) {
        this.statusCode = statusCode;
        this.error = error;
        this.host = host;
    }

    /**
     * True when the upload succeeded.
     */
    public boolean d() {
        return statusCode == 200 && error == null;
    }

    /**
     * The outcome as a map: fileSize, totalDuration, connType and statusCode, plus error when
     * there is one.
     */
    public HashMap<String, Object> j() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("fileSize", n);
        map.put("totalDuration", o);
        map.put("connType", p);
        map.put("statusCode", statusCode);
        if (error != null) {
            map.put("error", error);
        }
        return map;
    }

    @Override
    public String toString() {
        return "ResponseInfo{statusCode=" + statusCode + ", error=" + error + ", host=" + host + "}";
    }
}
