/*
 * dispatch stores each request in a shared pending map under a fresh id. It then runs perform on
 * the caller's thread, the request's executor or a shared pool of four threads. perform sends the
 * HTTP call and falls back to the cache when nothing came back. It then decodes and judges the
 * answer. Every listener call goes through post, which drops it once the request is cancelled. The
 * map and id counter are static, so ids are unique across dispatcher instances.
 */
package com.lanvotec.net;

import android.os.Handler;
import android.os.Looper;

import com.elmetia.open.KTError;
import com.lanvotec.util.KTLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends KTNetRequests over HttpURLConnection on background threads and calls their listeners on
 * the main thread. Each dispatched request gets an id (its tag) by which it can be cancelled.
 */
public class KTNetDefaultDispatcher {

	private static final String LOG_TAG = "KTNetDispatcher";

	/** Error code of a request that got no usable answer from the server. */
	public static final int ERROR_NETWORK = 11009;

	/**
	 * Starts at 1, so a request that was never dispatched keeps requestId 0.
	 */
	private static final AtomicInteger nextRequestId = new AtomicInteger(1);

	/**
	 * Requests between dispatch and delivery of onFinish. Entries leave on finish, on cancel by
	 * id, or at the first post when the request has no listener.
	 */
	private static final ConcurrentHashMap<Integer, KTNetRequest> pending = new ConcurrentHashMap<Integer, KTNetRequest>();

	private static ExecutorService defaultExecutor;

	public int dispatch(final KTNetRequest request) {
		// The id is set before the task runs, so even a synchronous request's listener already
		// sees it.
		request.requestId = nextRequestId.getAndIncrement();
		pending.put(request.requestId, request);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				perform(request);
			}
		};
		// A synchronous request runs the whole call, network included, on the caller's thread
		// before dispatch returns.
		if (request.synchronous) {
			task.run();
		} else if (request.executor != null) {
			request.executor.execute(task);
		} else {
			getDefaultExecutor().execute(task);
		}
		// For an asynchronous request the call may still be running, or may already be done, when
		// the id is returned.
		return request.requestId;
	}

	/**
	 * Cancels the pending request with this id; its listener is not called.
	 */
	public static void cancel(int requestId) {
		// Removing first means a second cancel with the same id finds nothing and does nothing.
		KTNetRequest request = pending.remove(requestId);
		if (request != null) {
			request.cancel();
		}
	}

	/**
	 * Synchronized so two threads dispatching at once cannot create two pools; the pool is created
	 * on first use and never shut down here.
	 */
	private static synchronized ExecutorService getDefaultExecutor() {
		if (defaultExecutor == null) {
			defaultExecutor = Executors.newFixedThreadPool(4);
		}
		return defaultExecutor;
	}

	private void perform(final KTNetRequest request) {
		// onStart is posted and not called directly, so for an asynchronous request it may run
		// after the network call has begun.
		post(request, new Runnable() {
			@Override
			public void run() {
				request.getListener().onStart(request);
			}
		});
		KTNetResponse response = null;
		try {
			// An IOException only leaves response null, which leads to the cache fallback or the
			// network error below; the exception itself is only logged.
			response = send(request);
		} catch (IOException e) {
			KTLog.debug(LOG_TAG, "request failed: " + request.getUrl() + " " + e);
		}
		boolean success = false;
		Object result = null;
		Object error = null;
		try {
			// The cache is used only when no response came back at all; an HTTP error status still
			// counts as a response and is decoded.
			if (response == null && request.isCacheEnabled()) {
				byte[] cached = NetCacheHelper.get(request.cacheKey(), request.cacheTimestamp);
				if (cached != null) {
					// A cached body is treated as a 200 answer and flagged fromCache, so the step
					// below does not write it back to the cache.
					response = new KTNetResponse(200, cached);
					request.fromCache = true;
				}
			}
			if (response == null) {
				error = new KTError(ERROR_NETWORK, "network error");
			} else {
				// Decoding, handler and parse errors all end in the catch below.
				Object body = request.decoder.decode(response);
				// When a response handler is set, it alone decides success and builds the result
				// or the error; only a JSONObject body goes through request.parse before
				// handleSuccess.
				if (request.responseHandler != null) {
					success = request.responseHandler.isSuccess(request, response, body);
					if (success) {
						Object parsed = body instanceof JSONObject ? request.parse((JSONObject) body) : body;
						result = request.responseHandler.handleSuccess(request, response, parsed);
					} else {
						error = request.responseHandler.handleFailure(request, response, body);
					}
				} else if (body instanceof JSONObject && ((JSONObject) body).has("code")) {
					JSONObject json = (JSONObject) body;
					int code = json.optInt("code", -1);
					if (code == 0) {
						JSONObject data = json.optJSONObject("data");
						result = request.parse(data != null ? data : new JSONObject());
						success = true;
					} else {
						error = new KTError(code, json.optString("msg"));
					}
				} else {
					// Any other body, such as non-JSON text or JSON without a code field, becomes
					// a network error that names the HTTP status.
					error = new KTError(ERROR_NETWORK, "bad answer, HTTP " + response.statusCode);
				}
				// Only fresh successful answers are stored, as raw bytes keyed by URL plus encoded
				// params, so a failure never replaces a good cached answer.
				if (success && request.isCacheEnabled() && !request.isFromCache()) {
					NetCacheHelper.put(request.cacheKey(), response.data);
				}
			}
		} catch (Exception e) {
			// Any exception resets the outcome to no result and a network error, even if success
			// had already been decided, so onFinish always gets a consistent pair.
			KTLog.error(LOG_TAG, "parse failed: " + request.getUrl(), e);
			success = false;
			result = null;
			error = new KTError(ERROR_NETWORK, String.valueOf(e));
		}
		final boolean ok = success;
		final Object finalResult = result;
		final Object finalError = error;
		post(request, new Runnable() {
			@Override
			public void run() {
				// The request leaves pending here only when onFinish actually runs; a request
				// cancelled by id was already removed by cancel.
				pending.remove(request.requestId);
				request.getListener().onFinish(request, ok, finalResult, finalError);
			}
		});
	}

	/**
	 * Runs r on the main thread (or here for a synchronous request) unless the request has no
	 * listener or is cancelled by then.
	 */
	private void post(final KTNetRequest request, final Runnable r) {
		// With no listener nothing is delivered, so the request leaves the pending map at its
		// first post and can no longer be cancelled by id.
		if (request.getListener() == null) {
			pending.remove(request.requestId);
			return;
		}
		Runnable guarded = new Runnable() {
			@Override
			public void run() {
				// Checked when the runnable runs, not when it was posted, so a cancel in between
				// still suppresses the callback.
				if (!request.isCancelled()) {
					r.run();
				}
			}
		};
		if (request.synchronous) {
			guarded.run();
		} else {
			new Handler(Looper.getMainLooper()).post(guarded);
		}
	}

	private KTNetResponse send(final KTNetRequest request) throws IOException {
		// Only method 1 is POST; every other value, including the default 0, sends GET with the
		// params in the query.
		boolean post = request.getMethod() == 1;
		String query = request.encodeParams();
		String url = request.getUrl();
		// Appends with ? or & depending on whether the URL already has a query. Example: a URL
		// ending p?a=1 with param b=2 becomes p?a=1&b=2.
		if (!post && query.length() > 0) {
			url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Published so that cancel on another thread can disconnect a call in progress; cleared in
		// the finally block.
		request.connection = connection;
		try {
			// Connect timeout 15 s, read timeout 30 s; a timeout surfaces as an IOException and so
			// becomes a cache hit or a network error.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod(post ? "POST" : "GET");
			// Parallel lists: fileParts.get(i) tells whether parts.get(i) holds a byte[] param,
			// and that decides when progress is reported.
			ArrayList<byte[]> parts = new ArrayList<byte[]>();
			ArrayList<Boolean> fileParts = new ArrayList<Boolean>();
			if (post) {
				if (request.isMultipart()) {
					// nanoTime makes the boundary differ per request; it is not checked against
					// the content.
					String boundary = "KTNetBoundary" + System.nanoTime();
					connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					for (Map.Entry<String, Object> entry : request.params().entrySet()) {
						// byte[] values go as octet-stream file parts named after their key; every
						// other value is sent as its String.valueOf text.
						boolean file = entry.getValue() instanceof byte[];
						ByteArrayOutputStream part = new ByteArrayOutputStream();
						part.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\""
								+ (file ? "; filename=\"" + entry.getKey() + "\"\r\nContent-Type: application/octet-stream" : "")
								+ "\r\n\r\n").getBytes("UTF-8"));
						part.write(file ? (byte[]) entry.getValue() : String.valueOf(entry.getValue()).getBytes("UTF-8"));
						part.write("\r\n".getBytes("UTF-8"));
						parts.add(part.toByteArray());
						fileParts.add(file);
					}
					// The closing boundary counts as a non-file part, so it adds bytes but no
					// progress event.
					parts.add(("--" + boundary + "--\r\n").getBytes("UTF-8"));
					fileParts.add(false);
				} else {
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					// No byte[] params can reach this branch, because any one of them would have
					// made the request multipart.
					parts.add(query.getBytes("UTF-8"));
					fileParts.add(false);
				}
			}
			// Custom headers are applied after Content-Type, so a header of that name set on the
			// request replaces it.
			for (Map.Entry<String, String> header : request.headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (post) {
				// The total is summed first because fixed-length streaming needs the exact body
				// length before writing. Example: parts of 120, 5000 and 30 bytes give 5150.
				int total = 0;
				int files = 0;
				for (int i = 0; i < parts.size(); i++) {
					total += parts.get(i).length;
					files += fileParts.get(i) ? 1 : 0;
				}
				connection.setDoOutput(true);
				// Streams the body of the stated length instead of buffering it all inside the
				// connection.
				connection.setFixedLengthStreamingMode(total);
				OutputStream out = connection.getOutputStream();
				int written = 0;
				int filesWritten = 0;
				for (int i = 0; i < parts.size(); i++) {
					out.write(parts.get(i));
					written += parts.get(i).length;
					// Progress is posted once per file part, after it is fully written, with the
					// byte count so far. Example: a 120-byte text part, then a 5000-byte file,
					// with total 5150, gives one event (5150, 5120, 1, 1).
					if (fileParts.get(i)) {
						filesWritten++;
						postProgress(request, total, written, files, filesWritten);
					}
				}
				out.close();
			}
			int status = connection.getResponseCode();
			// Status 400 and above reads the error stream, so a server's error body still reaches
			// the decoder; that stream can be null, which gives an empty body.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					body.write(buf, 0, n);
				}
				in.close();
			}
			return new KTNetResponse(status, body.toByteArray());
		} finally {
			// Cleared before disconnect so a later cancel finds no connection to close.
			request.connection = null;
			connection.disconnect();
		}
	}

	private void postProgress(final KTNetRequest request, final int total, final int written,
			final int files, final int filesWritten) {
		post(request, new Runnable() {
			@Override
			public void run() {
				request.getListener().onProgress(request, total, written, files, filesWritten);
			}
		});
	}

}
