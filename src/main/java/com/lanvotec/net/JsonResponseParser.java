/*
 * A single shared marker object: KTNetRequest.parse recognises it as the response model and
 * returns the payload JSONObject unchanged.
 */
package com.lanvotec.net;

import org.json.JSONObject;

/**
 * Set as a request's response model when the caller wants the JSON itself rather than a model.
 */
public class JsonResponseParser {

	private static final JsonResponseParser instance = new JsonResponseParser();

	public static JsonResponseParser getInstance() {
		return instance;
	}

	public Object parse(JSONObject json) {
		return json;
	}

}
