/*
 * Sends the three interstitial ad requests: query, show and click. Each builds a request with
 * NetRequests.createRequest on a path from ApiUrls, sends it with NetRequests.send and returns
 * that call's int result. Every request carries the placement point. show and click also carry the
 * ad id, and only query sets InterstitialAd as the response model.
 */
package com.elmetia.interstial.request;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.ApiUrls;
import com.elmetia.model.InterstitialAd;
import com.elmetia.net.NetRequests;

public class InterstitialApi {

	public static int query(final String point,
			final KTNetRequestAdapter callback) {

		KTNetRequest request = NetRequests.createRequest(
				ApiUrls.buildUrl("game/intersitial/query"), false, callback);
		// The (Object) cast makes the call resolve to an addParam overload that takes Object.
		request.addParam("point", (Object) point);
		request.setResponseModel(InterstitialAd.class);
		return NetRequests.send(request);
	}
	
	public static int show(final String interstitialId,final String point,
			final KTNetRequestAdapter callback) {

		KTNetRequest request = NetRequests.createRequest(
				ApiUrls.buildUrl("game/intersitial/show"), false, callback);
		request.addParam("intersitial_id", (Object) interstitialId);
		request.addParam("point", (Object) point);
		return NetRequests.send(request);
	}
	
	public static int click(final String interstitialId,final String point,
			final KTNetRequestAdapter callback) {

		KTNetRequest request = NetRequests.createRequest(
				ApiUrls.buildUrl("game/intersitial/click"), false, callback);
		request.addParam("intersitial_id", (Object) interstitialId);
		request.addParam("point", (Object) point);
		return NetRequests.send(request);
	}
	
}
