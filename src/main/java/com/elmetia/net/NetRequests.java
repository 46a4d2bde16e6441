/*
 * createRequest wraps the caller's listener in one that checks auth failures before passing every
 * callback on. send() either dispatches the request or, when the base info disables the SDK, fails
 * it on the main thread with ERROR_DISABLED and returns tag 0. A request should therefore be built
 * with createRequest and then sent with send(), since send() calls the listener the request holds.
 */
package com.elmetia.net;

import android.os.Handler;
import android.os.Looper;

import com.elmetia.login.LoginManager;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.open.KTError;
import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.NotificationCenter;

/**
 * Builds and sends the SDK's backend requests. A request made with auth carries the login user's
 * token; an answer saying the token is no longer valid logs the user out and posts
 * "kt.token.expired". While the SDK is disabled by its base info, requests fail without being
 * sent, except those with the "skip-ktenabled-check" extra (the base-info request itself).
 */
public class NetRequests {

	/** Answer codes of a token the server no longer accepts. */
	private static final int TOKEN_INVALID = 150101;
	private static final int TOKEN_EXPIRED = 150104;

	/** Error code of a request refused because the SDK is disabled. */
	public static final int ERROR_DISABLED = -1;

	/**
	 * Per-request cache settings; obtain() returns a new instance each time, not a pooled one.
	 */
	public static class RequestOptions {

		/** Keep good answers and fall back to them when the server can't be reached. */
		public boolean cacheEnabled;

		/** Stored answers older than this (ms) are not used. */
		public long timestamp;

		public int flags;

		public static RequestOptions obtain() {
			return new RequestOptions();
		}

		/**
		 * Bits accumulate: for example, addFlags(1) then addFlags(4) leaves flags at 5.
		 */
		public void addFlags(int flags) {
			this.flags |= flags;
		}
	}

	public static KTNetRequest createRequest(String url, boolean auth, KTNetRequestListener listener) {
		// Null options leave the request's cache settings at their defaults.
		return createRequest(url, auth, null, listener);
	}

	public static KTNetRequest createRequest(String url, final boolean auth, RequestOptions options,
			final KTNetRequestListener listener) {
		KTNetRequest request = new KTNetRequest();
		request.setUrl(url);
		// An auth request made while logged out goes out without a token but still gets the
		// token-error handling below.
		if (auth && LoginManager.isLoggedIn()) {
			request.addParam("user_token", LoginManager.getLoginUser().userToken);
		}
		if (options != null) {
			request.setCacheEnabled(options.cacheEnabled);
			request.setCacheTimestamp(options.timestamp);
		}
		request.setListener(new KTNetRequestListener() {
			@Override
			public void onStart(KTNetRequest requestObject) {
				if (listener != null) {
					listener.onStart(requestObject);
				}
			}

			@Override
			public void onProgress(KTNetRequest requestObject, int totalSize, int receivedSize, int failCount, int skipedFileSize) {
				if (listener != null) {
					listener.onProgress(requestObject, totalSize, receivedSize, failCount, skipedFileSize);
				}
			}

			@Override
			public void onFinish(KTNetRequest requestObject, boolean pSuccess, Object pRespData, Object extraInfo) {
				// Only auth requests can log the user out, and only when the failure carries a
				// KTError with one of the two token codes.
				if (auth && !pSuccess && extraInfo instanceof KTError) {
					int code = ((KTError) extraInfo).code;
					if (code == TOKEN_INVALID || code == TOKEN_EXPIRED) {
						// The user is cleared and the notification posted before the caller's
						// listener runs, so that listener already sees the logged-out state.
						LoginManager.updateLoginUser(null);
						NotificationCenter.postByName("kt.token.expired");
					}
				}
				if (listener != null) {
					listener.onFinish(requestObject, pSuccess, pRespData, extraInfo);
				}
			}
		});
		return request;
	}

	/**
	 * Returns the request's tag, for cancel(tag).
	 */
	public static int send(final KTNetRequest request) {
		if (!KTBaseInfo.isEnabled() && !request.getBooleanExtra("skip-ktenabled-check")) {
			// Posting keeps the failure asynchronous, like a dispatched request, and delivers it
			// on the main thread. For a request built by createRequest, getListener() is the
			// wrapper set there.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					request.getListener().onFinish(request, false, null,
							new KTError(ERROR_DISABLED, "ElmeTia Feature is disabled in portal side"));
				}
			});
			// 0 is returned because nothing was dispatched.
			return 0;
		}
		// A fresh dispatcher is made for each request; cancel() goes through the static
		// KTNetDefaultDispatcher.cancel with the returned tag.
		return new KTNetDefaultDispatcher().dispatch(request);
	}

	public static void cancel(int tag) {
		KTNetDefaultDispatcher.cancel(tag);
	}

}
