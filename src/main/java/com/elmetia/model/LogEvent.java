/*
 * Base for log events: the constructor stamps the creation time and current network type. toMap
 * adds those and logType to the map a subclass builds in getParams, writing into that map
 * directly.
 */
package com.elmetia.model;

import com.lanvotec.util.SysUtils;
import com.elmetia.core.AppContext;

import java.util.Map;

/**
 * 日志事件抽象类
 */
public abstract class LogEvent {

    public String logType;
    public String connectType;
    public long logTime;

    public LogEvent() {
        logTime = System.currentTimeMillis();
        connectType = SysUtils.getNetworkType(AppContext.getApplicationContext());
    }

    public boolean isReportable() {
        return true;
    }

    public abstract Map getParams();

    public Map toMap() {
        Map params = getParams();
        if (params != null) {
            params.put("log_type", logType);
            // Time is sent in whole seconds, e.g. a logTime of 12345678 ms becomes "12345". A null
            // map from getParams is returned as null.
            params.put("log_time", String.valueOf(logTime / 1000));
            params.put("connect_type", connectType);
        }
        return params;
    }
}
