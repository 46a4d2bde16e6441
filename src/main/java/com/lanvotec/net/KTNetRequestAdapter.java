/*
 * Gives empty bodies for the start, progress and finish callbacks of KTNetRequestListener, so a
 * subclass overrides only those it needs.
 */
package com.lanvotec.net;

public class KTNetRequestAdapter implements KTNetRequestListener {

	@Override
	public void onStart(KTNetRequest requestObject) {

	}

	@Override
	public void onProgress(KTNetRequest requestObject, int totalSize, int receivedSize, int failCount, int skipedFileSize) {

	}

	@Override
	public void onFinish(KTNetRequest requestObject, boolean pSuccess, Object pRespData, Object extraInfo) {

	}

}
