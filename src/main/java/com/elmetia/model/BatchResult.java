/*
 * Reads success_count from a batch response; a null object leaves the count unchanged.
 */
package com.elmetia.model;

import org.json.JSONObject;

public class BatchResult implements JsonParsable {

	public int successCount;

	@Override
	public void fromJSON(JSONObject json, String key) {
		if (json != null) {
			successCount = json.optInt("success_count");
		}
	}
}
