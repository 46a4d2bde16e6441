/*
 * Batches EventRecords in one instance and posts them to the dataStats url. logEvent builds a
 * record, queues its addition on the single upload thread and may queue an upload. upload merges
 * the cache file with pendingRecords and posts them as multipart form data. When there is no
 * network or the post fails, the records are trimmed and written back to the cache file on the
 * same thread; a successful post deletes the file. lastFlushTime and the config thresholds decide
 * when a flush is due, while session start and end force one if records are pending. commonHeaders
 * is a shared static cache that is reset on a language change.
 */
package com.elmetia.analytics.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.NetResponseHandler;
import com.lanvotec.net.KTNetResponse;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PasswordHasher;
import com.lanvotec.util.SysUtils;
import com.elmetia.core.AppContext;
import com.elmetia.core.AppSettings;
import com.elmetia.tools.Tools;
import com.elmetia.core.ImageConfig;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.tools.Analytics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventUploader {
	static long flushDelayMs = 30*1000L;
	static long maxDelayMs = 120*1000L;
	UploadConfig config;
	String sessionId;
	/**
	 * Guarded by synchronizing on the vector itself; it is filled on the upload thread and drained
	 * by upload.
	 */
	Vector<EventRecord> pendingRecords;
	String cacheFileName;
	/**
	 * Starts at 0, so the first shouldFlush in a process passes its time check for any interval
	 * below the current epoch time.
	 */
	long lastFlushTime;
	String sessionSeed;
	String appId;
	private String serverUrl;
	private static EventUploader instance;
	static boolean debug;
	
	private static ThreadPoolExecutor netExecutor;
	private static ThreadPoolExecutor uploadExecutor;
	/**
	 * The fixed fields are built once; network, business mode and A/B fields are refreshed on each
	 * buildCommonParams call.
	 */
	private static JSONObject commonHeaders;
	static {
		NotificationCenter.addObserver(new Observer() {
			
			@Override
			public void update(Observable observable, Object data) {
				if (data != null && (data instanceof Notification)) {
					Notification n = (Notification)data;
					if (n.hasName("kt.language.changed")) {
						// Clearing forces the next buildCommonParams to rebuild with the new
						// language.
						commonHeaders = null;
					}
				}
			}
		}, "kt.language.changed");
	}
	
	private EventUploader() {
		config = new UploadConfig();
		// Made here, not at the first addRecord: a session call that comes first in a process
		// reads the cache file (deleting it) and must find pendingRecords to merge with.
		pendingRecords = new Vector<EventRecord>();
	}
	/**
	 * Returns null unless dataStats has both app_id and url; appId, serverUrl and the cache file
	 * name are fixed when the instance is first created and are not updated afterwards.
	 */
	public static synchronized EventUploader getInstance() {
		if (KTBaseInfo.dataStats != null) {
			String url = KTBaseInfo.dataStats.optString("url");
			String appId = KTBaseInfo.dataStats.optString("app_id");
			if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(url)) {
				if (instance == null) {
					instance = new EventUploader();
					instance.appId = appId;
					instance.serverUrl = url;
					// Hashing the app id gives each app id its own cache file.
					instance.cacheFileName = PasswordHasher.hash("elmetia_analytics_" + appId);
				}
				return instance;
			}
		} 
		return null;
	}

	/**
	 * Sorts the given vector in place, oldest timestamp first, then drops the oldest trimCount
	 * records at a time while it is over the limit. With a max of 100 and trimCount 10, 125
	 * records go to 115, 105 and then 95.
	 */
	private Vector<EventRecord> trimRecords(Context context, Vector<EventRecord> records) {
		if (records != null) {
			if (records.size() > config.maxCachedRecords) {
				Collections.sort(records, new Comparator() {
					public int compareRecords(EventRecord o1, EventRecord o2) {
						// Compares by the sign of the long difference instead of casting it to
						// int, which could overflow.
						long t = o1.timestamp - o2.timestamp;
						if (t < 0) {
							return -1;
						} else if (t > 0) {
							return 1;
						} else {
							return 0;
						}
					}
					@Override
					public int compare(Object o1, Object o2) {
						return compareRecords((EventRecord)o1, (EventRecord)o2);
					}
				});
				while(records.size() > config.maxCachedRecords) {
					for (int i = 0; i < config.trimCount; i++) {
						records.remove(0);
					}
				}
			}
		}
		
		return records;
	}
	
	/**
	 * Runs on the upload thread, so it is ordered with queued uploads.
	 */
	private void addRecord(Context context, EventRecord record) {
		if (record != null) {
			if (pendingRecords == null) {
				pendingRecords = new Vector<EventRecord>();
			}
			synchronized(pendingRecords) {
				pendingRecords.add(record);
			}
		}
	}
	
	/**
	 * Type 0 or any other type only resets lastFlushTime.
	 */
	private void scheduleUpload(Context context, Vector<EventRecord> records, int type) {
		lastFlushTime = System.currentTimeMillis();
		// Both type 1 (no network) and type 2 (failed upload) persist the records, and both reset
		// lastFlushTime.
		if (type == 1 || type == 2) {
			final Vector<EventRecord> trimed = trimRecords(context, records);
			// Queued on the single upload thread, so the save runs after any work already waiting
			// there.
			getUploadExecutor().execute(new Runnable() {
				
				@Override
				public void run() {
					saveToFile(context, trimed);
				}
			});
		}
	}
	/**
	 * shouldFlush can run before the addRecord just queued by logEvent, so that record is not yet
	 * counted. A forced flush still needs at least one pending record.
	 */
	private void flushIfNeeded(final Context context, boolean force) {
		if (shouldFlush() || 
				(force && pendingRecords != null && !pendingRecords.isEmpty())) 
		{
			getUploadExecutor().execute(new Runnable() {
				
				@Override
				public void run() {
					upload(context);
				}
			});
		}
	}

	/**
	 * Writes an int count followed by that many modified-UTF JSON strings, replacing any earlier
	 * file. Returns false for an empty list or on any exception.
	 */
	private boolean saveToFile(Context context, List<EventRecord> cache) {
		if (cache != null && !cache.isEmpty()) {
			try {
				FileOutputStream fos = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
				DataOutputStream os = new DataOutputStream(fos);
				int count = cache.size();
				os.writeInt(count);
				for (int i = 0 ;i < count; ++i) {
					EventRecord d = cache.get(i);
					String js = d.toJson().toString();
					os.writeUTF(js);
				}
				fos.flush();
				fos.close();
				return true;
			} catch (Exception e) {
				KTLog.debug(LOG_TAG, "", e);
			}
		}
		return false;
	}
	
	@SuppressLint("NewApi") 
	private static ThreadPoolExecutor getUploadExecutor() {
		if (uploadExecutor == null) {
			// One thread with an unbounded queue, so execute does not reject work during a burst
			// of events.
			uploadExecutor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
			// allowCoreThreadTimeOut exists from API 9; with it, the idle thread exits after 15
			// seconds.
			if (Build.VERSION.SDK_INT > 8) {
				uploadExecutor.allowCoreThreadTimeOut(true);
			}
			uploadExecutor.setThreadFactory(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "ElmeTia-UMA");
				}
			});
		}
		return uploadExecutor;
	}
	
	/**
	 * Returns null for a null or empty list.
	 */
	private  JSONArray toJsonArray(Context context, List<EventRecord> records) {
		try {
			if (records != null && !records.isEmpty()) {
				JSONArray array = new JSONArray();
				Iterator<EventRecord> it = records.iterator();
				while(it.hasNext()) {
					EventRecord  msg = it.next();
					JSONObject obj = msg.toJson();
					array.put(obj);
				}
				return array;
			}
		} catch (Exception e) {
			KTLog.debug(LOG_TAG, "", e);
		}
		
		return null;
	}
	
	@SuppressLint("NewApi") 
	private static ThreadPoolExecutor getNetExecutor() {
		if (netExecutor == null) {
			// Holds at most 50 waiting requests; under the default abort policy, a further task is
			// rejected.
			netExecutor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(50));
			if (Build.VERSION.SDK_INT > 8) {
				netExecutor.allowCoreThreadTimeOut(true);
			}
			netExecutor.setThreadFactory(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "ElmeTia-UMA-Net");
				}
			});
		}
		return netExecutor;
	}
	
	/**
	 * Returns the shared object itself, so callers see later refreshes.
	 */
	public static JSONObject buildCommonParams(Context context) {
		if (commonHeaders == null) {
			try {
				commonHeaders = new JSONObject();
				commonHeaders.put("appkey", AppContext.getAppKey());
				commonHeaders.put("platform", "Android");
				commonHeaders.put("sdk_version", ImageConfig.getSdkVersion(context));
				commonHeaders.put("channel", Tools.getChannel());
				commonHeaders.put("app_version", SysUtils.getVersionName(context));
				commonHeaders.put("country", Locale.getDefault().getCountry());
				commonHeaders.put("app_name", SysUtils.getAppName(context));
				commonHeaders.put("language", SysUtils.getLanguage(context));
				commonHeaders.put("language_code", SysUtils.getLanguageCode(context));
				Analytics.appendDeviceInfo(context, commonHeaders);
				commonHeaders.put("device", SysUtils.getDeviceModel());
				commonHeaders.put("os_version", Build.VERSION.RELEASE);
				commonHeaders.put("os", "Android");
				commonHeaders.put("timezone", AppSettings.timezone);
			} catch (Exception e) {
				KTLog.debug(LOG_TAG, "", e);
			}
		}
		try {
			commonHeaders.put("network_type", SysUtils.getNetworkType(context));
			commonHeaders.put("business_mode", KTBaseInfo.businessMode);
			if (KTBaseInfo.abTest != null) {
				commonHeaders.put("abtest_role", KTBaseInfo.abTest.role);
				commonHeaders.put("abtest_exp_id", KTBaseInfo.abTest.expId);
			} else {
				// Removed when there is no A/B data, so stale values from an earlier call are not
				// sent.
				commonHeaders.remove("abtest_role");
				commonHeaders.remove("abtest_exp_id");
			}
		} catch (JSONException e) {
			
		}
		return commonHeaders;
	}
	
	/**
	 * Hashes the current time, appId and sessionSeed together, so each call gives a new id.
	 */
	private String generateSessionId() {
		return PasswordHasher.hash(System.currentTimeMillis()  + this.appId + this.sessionSeed);
	}
	
	/**
	 * Reads the format written by saveToFile and skips invalid records. After a full read it
	 * deletes the file, so those records live only in memory until they are uploaded or saved
	 * again. It returns null when the file is missing or reading fails, and in that case the file
	 * is kept.
	 */
	private List<EventRecord> loadFromFile(Context context) {
		File file = new File(context.getFilesDir() + File.separator + cacheFileName);
		if (file.exists()) {
			try {
				FileInputStream is = context.openFileInput(cacheFileName);
				DataInputStream dis = new DataInputStream(is);
				int count = dis.readInt();
				List<EventRecord> rt = new ArrayList<EventRecord>();
				for (int i = 0 ;i < count; ++i) {
					String js = dis.readUTF();
					EventRecord d = new EventRecord();
					d.fromJson(js);
					if (d.valid) {
						rt.add(d);
					}
				}
				is.close();
				
				file.delete();
				return rt;
			} catch (Exception e) {
				KTLog.debug(LOG_TAG, "", e);
			}
		} 
		return null;
	}
	private final static String LOG_TAG = "KTPluginUMAnalytics";
	
	/**
	 * Synchronized on the instance and normally run on the upload thread.
	 */
	private synchronized void upload(final Context context) {
		if (TextUtils.isEmpty(appId)) {
			return;
		}
		if (TextUtils.isEmpty(serverUrl)) {
			return;
		}
		final Vector<EventRecord> allRecords = new Vector<EventRecord>();

		try {
			// Reset at the start, so the time check in shouldFlush starts over even when nothing
			// is sent.
			lastFlushTime = System.currentTimeMillis();
			
			List<EventRecord> cache = loadFromFile(context);
			if (cache != null) {
				allRecords.addAll(cache);
			}
			
			
			// pendingRecords exists from the constructor on (it was null until the first addRecord,
			// and synchronizing on null threw, which dropped the records just read from the file).
			synchronized(pendingRecords) {
				allRecords.addAll(pendingRecords);
				pendingRecords.clear();
			}
			
			
			if (allRecords.isEmpty()) {
				return;
			} 
			if (!SysUtils.isNetworkAvailable(context)) {
				// Type 1 saves everything, including the records just read from the file that
				// loadFromFile deleted.
				scheduleUpload(context, allRecords, 1);
				return;
			}
			JSONObject headers = buildCommonParams(context);
			JSONArray datas = toJsonArray(context, allRecords);

			KTNetRequest netRequest = new KTNetRequest();
			netRequest.setCacheEnabled(false);
			netRequest.addParam("app_id", (Object) this.appId);
			netRequest.addParam("headers", (Object) headers.toString());
			netRequest.addParam("datas", (Object) datas.toString());
			netRequest.setUrl(serverUrl+"/1/app/record");
			netRequest.setExecutor(getNetExecutor());
			netRequest.setMethod(1);
			netRequest.setResponseModel(com.lanvotec.net.JsonResponseParser.getInstance());
			netRequest.setContentType("multipart/form-data");
			netRequest.setResponseHandler(new NetResponseHandler() {
				@Override
				public Object handleFailure(KTNetRequest request, KTNetResponse response, Object error) {
					return error;
				}
				
				@Override
				public Object handleSuccess(KTNetRequest request, KTNetResponse response, Object result) {
					return result;
				}
				
				@Override
				public boolean isSuccess(KTNetRequest request, KTNetResponse response, Object result) {
					if (result != null && (result instanceof JSONObject)) {
						JSONObject object = (JSONObject) result;
						// optInt gives 0 when "code" is absent: {"code":0} and {} both count as
						// success, while {"code":5} is a failure.
						if (object.optInt("code") == 0) {
							return true;
						}
					} 
					return false;
				}
			});
			
			netRequest.setListener(new KTNetRequestAdapter() {
				@Override
				public void onFinish(KTNetRequest request, boolean success, Object result, 	Object errorInfo) {
					if (success) {
						// Also resets lastFlushTime.
						deleteCacheFile(context);
					} else {
						// Runs from the network callback and queues the save of allRecords on the
						// upload thread.
						scheduleUpload(context, allRecords, 2);
					}
				}
			});
			KTNetDefaultDispatcher netDispatcher = new KTNetDefaultDispatcher();
			netDispatcher.dispatch(netRequest);
		} catch (Exception e) {
			if (EventUploader.debug) {
				KTLog.error(LOG_TAG, "", e);
			}
			// Any exception while building or dispatching the request saves the merged records
			// instead of dropping them.
			scheduleUpload(context, allRecords, 2);
		}
	}
	
	private boolean shouldFlush() {
		boolean bTime = (System.currentTimeMillis() - lastFlushTime > config.flushInterval);
		if (bTime) {
			return true;
		}
		// The count must be strictly greater than maxPendingRecords.
		boolean bPending =  (pendingRecords != null && pendingRecords.size() > config.maxPendingRecords);
		return bPending;
	}
	
	private void deleteCacheFile(Context context) {
		lastFlushTime = System.currentTimeMillis();
		File file = new File(context.getFilesDir() + File.separator + cacheFileName);
		if (file.exists()) {
			file.delete();
		}
	}
	
	public void startSession(Context context) {
		// A new id is made for each start, then a flush is forced if records are pending.
		sessionId = generateSessionId();
		flushIfNeeded(context, true);
	}
	
	public void logEvent(final Context context, final String eventId, Map<String, Object> eventParams) { 
		if (debug) {
			KTLog.debug(LOG_TAG, "logEvent,eventId=" + eventId + ",eventParams=" + eventParams);
		}
		if (!TextUtils.isEmpty(eventId)) {
			// Built on the caller's thread, so its timestamp and login_status reflect the moment
			// of the call.
			final EventRecord record = new EventRecord(eventId, eventParams);	
			getUploadExecutor().execute(new Runnable() {
				
				@Override
				public void run() {
					addRecord(context, record);
				}
			});
			flushIfNeeded(context, false);
		}
	}
	 
	public void endSession(Context context) {
		flushIfNeeded(context, true);
		// Cleared after the forced flush has been queued.
		sessionId = null;
	}
	
	
}
