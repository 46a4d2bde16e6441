/*
 * Stand-in for the upload service's Android SDK (Qiniu, shaded and shrunk to these names), which
 * cannot be had. Only the members the SDK calls are here.
 */
package com.elmetia.qiniu.android.common;

/**
 * Where uploads go: an upload host, a backup host and two fallback addresses, tried in that order
 * until one answers. The two built-in zones are settings (system properties
 * qiniu.zone0.up, qiniu.zone0.upBackup, qiniu.zone1.up, qiniu.zone1.upBackup), to be pointed at
 * the upload service; unset, a built-in zone has no host and its uploads fail.
 */
public final class Zone {
    /**
     * Read once at class load, unlike the SDK's built-in zones with fixed hosts, so properties set
     * later never reach Zone.a or Zone.b.
     */
    public static Zone a = new Zone(System.getProperty("qiniu.zone0.up"), System.getProperty("qiniu.zone0.upBackup"), null, null);
    public static Zone b = new Zone(System.getProperty("qiniu.zone1.up"), System.getProperty("qiniu.zone1.upBackup"), null, null);

    private final String[] hosts;

    private Zone(String upHost, String upHostBackup, String upIp, String upIp2) {
        hosts = new String[]{upHost, upHostBackup, upIp, upIp2};
    }

    public static Zone a(String upHost, String upHostBackup, String upIp, String upIp2) {
        return new Zone(upHost, upHostBackup, upIp, upIp2);
    }

    /**
     * The addresses to try in order, as URLs ("http://" added where no scheme is given); empty
     * ones are left out.
     */
    public java.util.List<String> uploadUrls() {
        java.util.ArrayList<String> urls = new java.util.ArrayList<String>();
        for (String host : hosts) {
            if (host != null && host.length() > 0) {
                urls.add(host.contains("://") ? host : "http://" + host);
            }
        }
        return urls;
    }
}
