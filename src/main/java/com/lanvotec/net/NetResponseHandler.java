/*
 * Lets a request decide what counts as success and shape what its listener receives. Every method
 * also gets the request and the raw response, so it can judge by status code or raw bytes as well
 * as by the body.
 */
package com.lanvotec.net;

/**
 * Replaces the default envelope check ({"code":0,"data":{...}}) of a request. isSuccess gets the
 * decoded body; handleSuccess gets the body after the request's parser, handleFailure the decoded
 * body, and what they return is handed to the listener.
 */
public interface NetResponseHandler {

	public boolean isSuccess(KTNetRequest request, KTNetResponse response, Object object);

	public Object handleSuccess(KTNetRequest request, KTNetResponse response, Object object);

	public Object handleFailure(KTNetRequest request, KTNetResponse response, Object object);

}
