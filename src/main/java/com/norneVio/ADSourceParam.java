/*
 * Immutable holder of one app id string, set once in the constructor.
 */
package com.norneVio;

/**
 * The ad network account an AD agent loads its ads from.
 */
public class ADSourceParam {
	private final String appId;

	public ADSourceParam(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}
}
