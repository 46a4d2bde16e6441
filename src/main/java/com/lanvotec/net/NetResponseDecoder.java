/*
 * Decodes an answer body as UTF-8 text and tries to parse it as a JSON object, falling back to the
 * raw string. One shared, stateless instance serves every caller.
 */
package com.lanvotec.net;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * Turns the body of an answer into a JSONObject, or into its text when it is not JSON.
 */
public class NetResponseDecoder {

	private static final NetResponseDecoder defaultDecoder = new NetResponseDecoder();

	public static NetResponseDecoder getDefault() {
		return defaultDecoder;
	}

	public Object decode(KTNetResponse response) throws UnsupportedEncodingException {
		String text = new String(response.data, "UTF-8");
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			// A body that is a JSON array or plain text ends up here, so callers must check the
			// type of the result.
			return text;
		}
	}

}
