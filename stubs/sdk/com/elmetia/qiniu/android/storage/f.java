/*
 * Stand-in for the upload service's Android SDK (Qiniu, shaded and shrunk to these names), which
 * cannot be had. Only the members the SDK calls are here.
 */
package com.elmetia.qiniu.android.storage;

import com.elmetia.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

/**
 * Completion handler of an upload: called once with the outcome and the service's JSON answer
 * (null when there is none).
 */
public interface f {
    void a(String key, ResponseInfo info, JSONObject response);
}
