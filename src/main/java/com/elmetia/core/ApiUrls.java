/*
 * Builds backend URLs as scheme, server, version and path. The server is read lazily from a string
 * resource unless one was set, and the scheme is chosen on every call from
 * KTBaseInfo.httpsEnabled.
 */
package com.elmetia.core;

import com.elmetia.model.KTBaseInfo;
import com.elmetia.sdk.R;

/**
 * URLs of the backend API: scheme://server/version/path. The server (host[:port]) is the setting
 * R.string.kt_api_server unless setServer was called; the scheme is https when the base info asks
 * for it.
 */
public class ApiUrls {

	public static final int DEFAULT_VERSION = 1;

	private static String server;

	/**
	 * Points the SDK at another backend, e.g. "127.0.0.1:8123".
	 */
	public static void setServer(String hostAndPort) {
		// Passing null makes the next getServer read the resource setting again.
		server = hostAndPort;
	}

	public static String getServer() {
		// The first read needs AppContext.getContext() to be set, unless setServer ran before it.
		// The value is then cached for later calls.
		if (server == null) {
			server = AppContext.getContext().getString(R.string.kt_api_server);
		}
		return server;
	}

	public static String buildUrl(String path) {
		return buildUrl(path, DEFAULT_VERSION);
	}

	public static String buildUrl(String path, int version) {
		return (KTBaseInfo.httpsEnabled ? "https://" : "http://") + getServer() + "/" + version + "/" + path;
	}

}
