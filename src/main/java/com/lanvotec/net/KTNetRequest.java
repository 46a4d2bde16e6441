/*
 * Collects everything a call needs before dispatch: params in insertion order, headers, flags, the
 * response model and the hooks for decoding and judging the answer. The dispatcher reads and
 * writes the package-private fields directly, including requestId, connection and fromCache.
 * cancel may come from any thread, which is why cancelled and connection are volatile. After a
 * success, parse keeps the result so hasMore can tell whether a paged list goes on.
 */
package com.lanvotec.net;

import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * One HTTP call to the backend: URL, params, method (0 GET with the params in the query, 1 POST
 * form-encoded, multipart when a param is a byte[] or the content type says so), headers, and the
 * model its answer is parsed into. KTNetDefaultDispatcher sends it.
 */
public class KTNetRequest {

	/**
	 * Stays 0 until the dispatcher assigns an id.
	 */
	int requestId;

	private String url;

	private int method;

	/**
	 * LinkedHashMap keeps insertion order, so the query, form body, multipart parts and cache key
	 * all list params in the order added. Re-adding a key replaces its value but keeps its first
	 * position.
	 */
	private final LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();

	final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();

	/**
	 * Boolean flags for other code; a key that was never set reads as false.
	 */
	private final HashMap<String, Boolean> extras = new HashMap<String, Boolean>();

	private Object responseModel;

	private KTNetRequestListener listener;

	Executor executor;

	String contentType;

	boolean synchronous;

	private boolean cacheEnabled;

	long cacheTimestamp;

	boolean fromCache;

	/**
	 * Turns raw bytes into the body the dispatcher inspects; starts as the shared default decoder.
	 */
	NetResponseDecoder decoder = NetResponseDecoder.getDefault();

	/**
	 * Null by default, which makes the dispatcher apply its own code, data and msg rules.
	 */
	NetResponseHandler responseHandler;

	private volatile boolean cancelled;

	/**
	 * Non-null only while the dispatcher's send is using it, so cancel can disconnect a call in
	 * flight.
	 */
	volatile HttpURLConnection connection;

	/**
	 * The last value parse produced; read only by hasMore.
	 */
	private Object result;

	public KTNetRequest() {
	}

	public void addParam(String key, Object value) {
		if (value == null) {
			return; // a param without a value is not sent (not as the text "null")
		}
		params.put(key, value);
	}

	public Object getParam(String key) {
		return params.get(key);
	}

	public Set<String> getParamKeys() {
		return params.keySet();
	}

	/**
	 * Binary params (files, images) are left out of request signatures.
	 */
	public Set<String> getUnsignedParamKeys() {
		// A fresh set on every call, so callers can change it without touching the request.
		Set<String> keys = new HashSet<String>();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			if (entry.getValue() instanceof byte[]) {
				keys.add(entry.getKey());
			}
		}
		return keys;
	}

	/**
	 * 1 is POST; anything else is GET.
	 */
	public void setMethod(int method) {
		this.method = method;
	}

	public int getMethod() {
		return method;
	}

	/**
	 * A Class of a JsonParsable (a new instance is filled), a JsonParsable instance such as a
	 * Paginator (filled and returned), or JsonResponseParser.getInstance() for the JSON itself.
	 */
	public void setResponseModel(Object model) {
		this.responseModel = model;
	}

	public void putExtra(String key, boolean value) {
		extras.put(key, value);
	}

	public boolean getBooleanExtra(String key) {
		Boolean value = extras.get(key);
		// A missing key gives false instead of a NullPointerException from unboxing.
		return value != null && value;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setListener(KTNetRequestListener listener) {
		this.listener = listener;
	}

	public KTNetRequestListener getListener() {
		return listener;
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * A synchronous request runs and calls its listener on the thread that dispatches it.
	 */
	public void setSynchronous(boolean synchronous) {
		this.synchronous = synchronous;
	}

	/**
	 * A cache-enabled request keeps its good answers in NetCacheHelper and is answered from there
	 * when the server can't be reached.
	 */
	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	/**
	 * Stored answers older than this time (ms) are not used.
	 */
	public void setCacheTimestamp(long timestamp) {
		this.cacheTimestamp = timestamp;
	}

	public boolean isFromCache() {
		return fromCache;
	}

	public void setDecoder(NetResponseDecoder decoder) {
		this.decoder = decoder;
	}

	public void setResponseHandler(NetResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
	}

	public int getRequestId() {
		return requestId;
	}

	/**
	 * False once a paged answer says it is the last page (Paginator.ended == 1).
	 */
	public boolean hasMore() {
		// Any result that is not a Paginator, including no result yet, counts as having more.
		// Example: ended 0 gives true, ended 1 gives false.
		return !(result instanceof Paginator) || ((Paginator) result).ended != 1;
	}

	/**
	 * Stops the request; its listener is not called any more.
	 */
	public void cancel() {
		// The flag is set before disconnecting, so any callback the aborted call still posts is
		// suppressed. Reading connection once into c keeps it from turning null between the check
		// and the call.
		cancelled = true;
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	boolean isMultipart() {
		// An explicit multipart content type forces multipart even without binary params; only
		// this method reads contentType.
		if ("multipart/form-data".equals(contentType)) {
			return true;
		}
		for (Object value : params.values()) {
			if (value instanceof byte[]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The non-binary params as "k=v&k2=v2", URL-encoded.
	 */
	String encodeParams() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			// byte[] params are skipped because they travel only as multipart file parts.
			if (entry.getValue() instanceof byte[]) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		return sb.toString();
	}

	Map<String, Object> params() {
		return params;
	}

	String cacheKey() throws UnsupportedEncodingException {
		// Example: url /list with params page=2 and q=a b gives /list?page=2&q=a+b, since
		// URLEncoder turns a space into +.
		return url + "?" + encodeParams();
	}

	/**
	 * Fills the response model from the answer's payload; with no model the payload itself is the
	 * result.
	 */
	Object parse(JSONObject payload) throws Exception {
		Object parsed = payload;
		// A Class gets a fresh instance through its no-argument constructor, made accessible so
		// private ones work. A class without one throws NoSuchMethodException, and a class that is
		// not JsonParsable throws ClassCastException. The dispatcher turns both into a network
		// error.
		if (responseModel instanceof Class) {
			Constructor<?> ctor = ((Class<?>) responseModel).getDeclaredConstructor();
			ctor.setAccessible(true);
			JsonParsable model = (JsonParsable) ctor.newInstance();
			model.fromJSON(payload, null);
			parsed = model;
		} else if (responseModel instanceof JsonParsable) {
			((JsonParsable) responseModel).fromJSON(payload, null);
			parsed = responseModel;
		} else if (responseModel instanceof JsonResponseParser) {
			parsed = ((JsonResponseParser) responseModel).parse(payload);
		}
		// Stored for hasMore; with no model, or one of another kind, the payload JSONObject itself
		// is the result.
		result = parsed;
		return parsed;
	}

}
