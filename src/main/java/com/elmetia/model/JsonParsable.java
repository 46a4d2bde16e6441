package com.elmetia.model;

import org.json.JSONObject;

/**
 * Contract for models that fill themselves from a JSON object. The meaning of args depends on each
 * implementation.
 */
public interface JsonParsable {

	/**
	 * Parse model from json.
	 */
	public void fromJSON(JSONObject json, String args);
}
