/*
 * The dispatcher calls onStart once and onFinish once. In between it calls onProgress after each
 * uploaded file part, passing total bytes, bytes written, the file-part count and the file parts
 * written so far.
 */
package com.lanvotec.net;

/**
 * Callbacks of one request, all delivered on the main thread. On success the result is the model
 * set on the request (or the payload JSONObject when none is set); on failure the error is a
 * KTError, or what the request's NetResponseHandler gives back.
 */
public interface KTNetRequestListener {

	public void onStart(KTNetRequest requestObject);

	public void onProgress(KTNetRequest requestObject, int totalSize, int receivedSize, int failCount, int skipedFileSize);

	public void onFinish(KTNetRequest requestObject, boolean pSuccess, Object pRespData, Object extraInfo);

}
