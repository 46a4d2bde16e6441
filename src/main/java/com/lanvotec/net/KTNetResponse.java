/*
 * Carries one HTTP answer as two final fields, the status code and the body bytes, from the
 * network layer to decoders and response handlers.
 */
package com.lanvotec.net;

/**
 * The raw HTTP answer of a request: status code and body bytes.
 */
public class KTNetResponse {

	public final int statusCode;

	public final byte[] data;

	public KTNetResponse(int statusCode, byte[] data) {
		this.statusCode = statusCode;
		this.data = data;
	}

}
