/*
 * Collects analytics events for each app key, buffers them in memory and uploads them as one JSON
 * form post. When the device is offline or the upload fails, the events go to a private cache file
 * instead. The handle* entry points find or create the instance for the key through getInstance,
 * then call logEvent, startSession or endSession. logEvent stamps each event with the current
 * session id and queues addEvent, and sometimes flushEvents, on a single upload thread.
 * flushEvents merges the cache file with the pending events, builds a header plus a body grouped
 * by session, and sends it. Its completion callback then either deletes the cache file or trims
 * the events and writes them back.
 */
package com.elmetia.analytics.uma;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lanvotec.net.JsonResponseParser;
import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetResponse;
import com.lanvotec.net.NetResponseHandler;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.PasswordHasher;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class UmaAnalytics {
    private static final String TAG = "KTPluginUMAnalytics";

    /**
     * Holds one instance per non-empty app key. getInstance fills it lazily, and no code here
     * removes an entry.
     */
    static Hashtable<String, UmaAnalytics> instances;
    /**
     * Shared by every instance. Set by handleSetDebugMode, it gates the logging of events,
     * payloads and upload errors.
     */
    static boolean debugEnabled = false;

    /**
     * Created on first use. It runs addEvent, flushEvents and cache-file writes.
     */
    private static ThreadPoolExecutor uploadExecutor;
    /**
     * Attached to each upload request through setExecutor.
     */
    private static ThreadPoolExecutor netExecutor;

    static long cacheTimeoutMs = 30000; // ms
    static long sessionTimeoutMs = 40000;
    /**
     * Shared by all app keys. Only handleSetChannel sets it, and the header includes it only when
     * it is non-empty.
     */
    static String channel;

    String appKey;
    String deviceId;

    /**
     * Hash of a fixed prefix plus the app key, so each app key has its own cache file in the app's
     * files directory.
     */
    String cacheFileName;

    /**
     * addEvent creates this on the upload thread. flushEvents copies it and clears it while
     * holding its lock.
     */
    Vector<UmaEvent> pendingEvents;


    /**
     * Supplies the flush and trim thresholds that shouldFlush and trimEvents read.
     */
    UmaConfig config = new UmaConfig();

    /**
     * Null until startSession or the first logEvent sets it. After endSession clears it, the next
     * logEvent opens a new id.
     */
    String sessionId;

    /**
     * Set on every flush, persist and cache delete, so shouldFlush measures time since the last
     * upload attempt. It starts at 0, so the first check on a new instance counts the whole epoch
     * time as elapsed.
     */
    long lastFlushTime;

    /**
     * Returns null for an empty key. Otherwise it returns the cached instance, creating it on
     * first use with its device id and cache file name. Every caller here checks the key first, so
     * none of them gets null.
     */
    private static UmaAnalytics getInstance(final Context context, String appKey) {
        UmaAnalytics ua = null;

        if (!TextUtils.isEmpty(appKey)) {
            if (null == instances) {
                instances = new Hashtable<>();
            }

            ua = instances.get(appKey);

            if (null == ua) {
                ua = new UmaAnalytics();
                instances.put(appKey, ua);
                ua.appKey = appKey;
                ua.loadDeviceId(context);
                ua.cacheFileName = PasswordHasher.hash("elmetia_analytics_" + appKey);
            }
        }

        return ua;
    }

    /**
     * Read once per instance. The id goes into session ids and into the payload header.
     */
    private void loadDeviceId(Context context) {
        deviceId = SysUtils.getDeviceId(context);
    }

    /**
     * Builds the shared upload executor lazily. On API levels above 8 its thread may exit after 15
     * idle seconds, and its threads carry a fixed name for logs.
     */
    @SuppressLint("NewApi")
    private static ThreadPoolExecutor getUploadExecutor() {
        if (null == uploadExecutor) {
            // One thread and an unbounded queue: tasks run strictly in submission order, so an event
            // added by logEvent is in pendingEvents before a flush queued after it runs, and a
            // burst of events is never rejected.
            uploadExecutor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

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
     * Same shape as the upload executor, but its queue holds at most 50 tasks. With one request
     * running and 50 waiting, a further submission is rejected under the executor's default abort
     * policy.
     */
    @SuppressLint("NewApi")
    private static ThreadPoolExecutor getNetExecutor() {
        if (null == netExecutor) {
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
     * Hashes the current milliseconds with the app key and device id. Two sessions opened in the
     * same millisecond on one instance therefore get the same id.
     */
    private String generateSessionId() {
        return PasswordHasher.hash(System.currentTimeMillis() + appKey + deviceId);
    }

    /**
     * True when more than flushIntervalMs has passed since lastFlushTime, or when the pending
     * count is strictly above flushEventCount. For example, with a count of 10 the 11th pending
     * event triggers a flush. This runs on the caller thread before the queued addEvent, so the
     * event just logged may not be counted yet.
     */
    private boolean shouldFlush() {
        boolean timeExpired = System.currentTimeMillis() - lastFlushTime > config.flushIntervalMs;
        boolean countExeed = null != pendingEvents && pendingEvents.size() > config.flushEventCount;

        return timeExpired || countExeed;
    }

    /**
     * Replaces any current id. The context is not used.
     */
    public void startSession(final Context context) {
        sessionId = generateSessionId();
    }

    public void endSession(final Context context) {
        sessionId = null;
    }

    /**
     * Does nothing for an empty eventId. The event is built on the caller thread, so its timestamp
     * is the call time. Its add is queued, and a flush is queued behind it on the same thread
     * whenever shouldFlush holds.
     */
    public void logEvent(final Context context, String eventId, final Map<String, String> eventParams) {
        if (debugEnabled) {
            KTLog.info(TAG, "logEvent,eventId=" + eventId + ",eventParams=" + eventParams);
        }

        if (!TextUtils.isEmpty(eventId)) {
            final UmaEvent event = new UmaEvent(appKey, eventId, eventParams);
            // Opens a session lazily so every event has a non-null session id. buildEkvBody uses
            // that id as a Hashtable key, and a Hashtable rejects null keys.
            if (null == sessionId) {
                sessionId = generateSessionId();
            }
            event.sessionId = sessionId;

            getUploadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    addEvent(context, event);
                }
            });

            if (shouldFlush()) {
                getUploadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        flushEvents(context);
                    }
                });

            }
        }
    }

    /**
     * Runs on the upload thread, and a null event is ignored.
     */
    private void addEvent(Context context, UmaEvent event) {
        if (null != event) {
            if (null == pendingEvents) {
                pendingEvents = new Vector<>();
            }

            // The lock keeps this add from falling between flushEvents' copy and its clear, where
            // the event would be lost.
            synchronized (pendingEvents) {
                pendingEvents.add(event);
            }
        }
    }

    /**
     * Acts only when the list holds more than maxCachedEvents. It sorts the list in place, oldest
     * first, then drops from the front in batches of trimBatchSize, keeping the newest events. For
     * example, with a maximum of 100, a batch of 10 and 105 events, one pass removes 10 and leaves
     * 95.
     */
    private Vector<UmaEvent> trimEvents(Context context, Vector<UmaEvent> events) {
        if (null != events && events.size() > config.maxCachedEvents) {
            // 重新排序
            Collections.sort(events, new Comparator<UmaEvent>() {
                @Override
                public int compare(UmaEvent lhs, UmaEvent rhs) {
                    // Returns the sign of the difference rather than casting it to int, since a
                    // large long delta could overflow and flip its sign.
                    long delta = lhs.timestamp - rhs.timestamp;
                    if (delta < 0) {
                        return -1;
                    }

                    if (delta > 0) {
                        return 1;
                    }

                    return 0;
                }
            });
            while (events.size() > config.maxCachedEvents) {
                for (int i = 0; i < config.trimBatchSize; i++) {
                    events.remove(0);
                }
            }
        }

        return events;
    }

    /**
     * Runs on the upload thread. It stamps lastFlushTime, reads and deletes the cache file, drains
     * the pending events, then either persists them (offline) or starts an upload. The outer catch
     * swallows every exception so the upload thread keeps running.
     */
    private synchronized void flushEvents(Context context) {
        try {
            lastFlushTime = System.currentTimeMillis();
            final Vector<UmaEvent> events = new Vector<>();
            // Reading deletes the file, so from here the cached events live only in this list
            // until they are uploaded or rewritten.
            List<UmaEvent> cacheEvents = readEventsFromFile(context);

            if (null != cacheEvents) {
                events.addAll(cacheEvents);
            }

            synchronized (pendingEvents) {
                events.addAll(pendingEvents);
                pendingEvents.clear();
            }

            if (!events.isEmpty()) {
                if (!SysUtils.isNetworkAvailable(context)) {
                    // Offline: the merged events are trimmed and written back rather than sent.
                    persistEvents(context, events, 1);
                    return;
                } else {
                    // buildPayload returns null on error. The toString call below then throws, and
                    // the catch persists the events.
                    JSONObject jo = buildPayload(context, events);
                    try {
                        String json = jo.toString();

                        if (debugEnabled) {
                            KTLog.debug(TAG, json);
                        }

                        KTNetRequest req = new KTNetRequest();
                        req.setCacheEnabled(false);
                        // The whole JSON document travels as a single form field named content,
                        // which matches the Content-Type header below.
                        req.addParam("content", json);
                        req.setUrl(UmaConfig.uploadUrl());
                        req.setExecutor(getNetExecutor());
                        req.addHeader("Content-Type", "application/x-www-form-urlencoded");

                        // The user-agent value holds the SDK tag, app name and version,
                        // brand-model and OS release, and a hash of the app key. It is URL-encoded
                        // as UTF-8 before going into the header.
                        StringBuffer userAgent = new StringBuffer();
                        userAgent.append("KTSDK/1.2 ");// ElmeTia SDK Version
                        userAgent.append(SysUtils.getAppName(context)).append('/').append(SysUtils.getVersionName(context)).append(' ').append(Build.BRAND).append('-').append(Build.MODEL).append('/').append(Build.VERSION.RELEASE).append(' ').append(PasswordHasher.hash(appKey));
                        req.addHeader("X-Umeng-Sdk", URLEncoder.encode(userAgent.toString(), "utf-8"));

                        req.setMethod(1);
                        req.setResponseModel(JsonResponseParser.getInstance());
                        req.setResponseHandler(new NetResponseHandler() {
                            @Override
                            public boolean isSuccess(KTNetRequest req, KTNetResponse rsp, Object data) {
                                if (null != data && data instanceof JSONObject) {
                                    JSONObject jo = (JSONObject) data;
                                    String success = jo.optString("success");

                                    return "ok".equalsIgnoreCase(success);
                                }
                                return false;
                            }

                            @Override
                            public Object handleSuccess(KTNetRequest req, KTNetResponse rsp, Object input) {
                                return null;
                            }

                            @Override
                            public Object handleFailure(KTNetRequest req, KTNetResponse rsp, Object input) {
                                return null;
                            }
                        });
                        req.setListener(new KTNetRequestAdapter() {
                            @Override
                            public void onFinish(KTNetRequest req, boolean succeed, Object result, Object userdata) {
                                if (succeed) {
                                    deleteCacheFile(context);
                                } else {
                                    // Mode 1 trims these events and writes them back to the
                                    // file.
                                    persistEvents(context, events, 1);
                                }
                            }
                        });
                        KTNetDefaultDispatcher dispatcher = new KTNetDefaultDispatcher();
                        // The outcome is handled in the listener's onFinish above, not here.
                        dispatcher.dispatch(req);
                    } catch (Exception e) {
                        if (debugEnabled) {
                            KTLog.debug(TAG, "", e);
                        }

                        // Any exception while building or dispatching the request keeps the events
                        // by writing them back.
                        persistEvents(context, events, 1);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resetting lastFlushTime makes shouldFlush wait a full interval before the next attempt.
     * Trimming runs on the calling thread, and the write is queued behind any tasks already on the
     * upload executor.
     */
    private void persistEvents(Context context, Vector<UmaEvent> events, int event) {
        lastFlushTime = System.currentTimeMillis();
        // only a mode of 1 writes the events back to the cache file
        if (1 == event) {
            final Vector<UmaEvent> v = trimEvents(context, events);
            getUploadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    writeEventsToFile(context, v);
                }
            });
        }
    }

    /**
     * Also resets lastFlushTime. If no file exists, nothing is deleted.
     */
    private void deleteCacheFile(Context context) {
        lastFlushTime = System.currentTimeMillis();
        File f = new File(context.getFilesDir() + File.separator + cacheFileName);

        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Writes a 4-byte count, then each event's toJson string through writeUTF, which throws for
     * strings over 65535 encoded bytes. MODE_PRIVATE overwrites any earlier file. A null or empty
     * list writes nothing and returns false, as does any exception, which is logged.
     */
    private boolean writeEventsToFile(Context context, List<UmaEvent> events) {
        if (null != events && !events.isEmpty()) {

            try {
                FileOutputStream fos = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
                DataOutputStream dos = new DataOutputStream(fos);

                int cacheSize = events.size();

                dos.writeInt(cacheSize);

                for (int i = 0; i < cacheSize; i++) {
                    UmaEvent e = events.get(i);
                    dos.writeUTF(e.toJson().toString());
                }

                fos.flush();
                fos.close();
                return true;
            } catch (Exception e) {
                KTLog.error(TAG, "", e);
            }
        }

        return false;
    }

    /**
     * Reads the format that writeEventsToFile produces and drops entries that fromJson marks
     * invalid. It deletes the file only after a full read. It returns null when no file exists or
     * reading fails, and after a failure the file is left in place.
     */
    private List<UmaEvent> readEventsFromFile(Context context) {
        File f = new File(context.getFilesDir() + File.separator + cacheFileName);

        if (f.exists()) {

            try {
                FileInputStream fis = context.openFileInput(cacheFileName);
                DataInputStream dis = new DataInputStream(fis);

                int size = dis.readInt();
                List<UmaEvent> events = new ArrayList<>();

                for (int i = 0; i < size; i++) {
                    String str = dis.readUTF();
                    UmaEvent e = new UmaEvent();
                    e.fromJson(str);
                    if (e.valid) {
                        events.add(e);
                    }
                }

                fis.close();
                f.delete();
                return events;
            } catch (Exception e) {
                KTLog.error(TAG, "", e);
            }
        }

        return null;
    }

    /**
     * Puts the header and the body under "header" and "body". Returns null on a JSON error.
     */
    private JSONObject buildPayload(Context context, List<UmaEvent> events) {
        try {
            JSONObject jo = new JSONObject();

            JSONObject header = buildHeader(context);
            jo.put("header", header);

            JSONObject body = buildEkvBody(context, events);
            jo.put("body", body);

            return jo;
        } catch (Exception e) {
            KTLog.error(TAG, "", e);
            return null;
        }
    }

    /**
     * body内容为: <br>
     * { <br>
     * "ekv" : [ <br>
     * { <br>
     * "sessionIdA" : [ <br>
     * { <br>
     * "id" : "eventId", // 自定义统计的事件的ID <br>
     * "ts" : 1336635297897, // 产生的时间戳 <br>
     * ... 自定义的一系列键值对 <br>
     * }, <br>
     * ... 有若干个事件 <br>
     * ] <br>
     * }, <br>
     * ... <br>
     * { <br>
     * "sessionIdN" : [ <br>
     * ... <br>
     * ] <br>
     * } <br>
     * ] <br>
     * } <br>
     */
    private JSONObject buildEkvBody(Context context, List<UmaEvent> events) {
        // Groups events by session id and keeps each group in input order. Session entries follow
        // the Hashtable's key enumeration order, not the input order. Returns null for a null or
        // empty list.
        if (null != events && !events.isEmpty()) {
            Hashtable<String, ArrayList<UmaEvent>> eventMap = new Hashtable<>();

            for (UmaEvent e : events) {
                String key = e.sessionId;
                if (eventMap.containsKey(key)) {
                    ArrayList<UmaEvent> listInMap = eventMap.get(key);
                    listInMap.add(e);
                } else {
                    ArrayList<UmaEvent> listToPut = new ArrayList<>();
                    listToPut.add(e);

                    eventMap.put(key, listToPut);
                }
            }

            try {
                JSONObject jo = new JSONObject();

                JSONArray ekvArray = new JSONArray();

                for (Enumeration<String> sessionIdEnum = eventMap.keys(); sessionIdEnum.hasMoreElements(); ) {
                    String sessionId = sessionIdEnum.nextElement();
                    ArrayList<UmaEvent> listForSessionId = eventMap.get(sessionId);

                    JSONArray eventArray = new JSONArray();
                    for (UmaEvent e : listForSessionId) {
                        JSONObject ejo = e.toUmengJson();
                        eventArray.put(ejo);
                    }

                    JSONObject ekvJO = new JSONObject();
                    ekvJO.put(sessionId, eventArray);

                    ekvArray.put(ekvJO);
                }

                jo.put("ekv", ekvArray);

                return jo;
            } catch (Exception e) {
                KTLog.error(TAG, "", e);
            }
        }

        return null;
    }

    /**
     * header内容如下： <br>
     * { <br>
     * "appkey" : "APP_KEY", <br>
     * "device_id" : "DEVICE_ID", <br>
     * "mc" : "USER_MAC", // MAC address <br>
     * "sdk_type" : "Android", // Platform SDK <br>
     * "sdk_subtype" : "REST", <br>
     * "sdk_version" : "1.2", <br>
     * "channel" : "CHANNEL_VAL", // Channel, only when set <br>
     * "app_version" : "APP_VERSION" // Application version <br>
     * } <br>
     */
    private JSONObject buildHeader(Context context) {
        // Only channel is optional, and a JSON error makes this return null.
        try {
            JSONObject jo = new JSONObject();
            jo.put("appkey", appKey);
            jo.put("device_id", deviceId);

            jo.put("mc", SysUtils.getMacAddress(context));
            jo.put("sdk_type", "Android");
            jo.put("sdk_subtype", "REST");
            jo.put("sdk_version", "1.2");

            if (!TextUtils.isEmpty(channel)) {
                jo.put("channel", channel);
            }

            jo.put("app_version", SysUtils.getVersionName(context));

            return jo;
        } catch (Exception e) {
            KTLog.error(TAG, "", e);
        }

        return null;
    }

    /**
     * Reads appKey, eventId and params through unchecked casts, so a value of another type throws
     * ClassCastException. Does nothing when data is null or appKey is empty, and runCallback is
     * not used.
     */
    public void handleLogEvent(Context context, HashMap data, KTPluginExecutor.Callback runCallback) {
        if (null != data) {
            String appKey = (String) data.get("appKey");
            if (!TextUtils.isEmpty(appKey)) {
                UmaAnalytics ua = getInstance(context, appKey);
                String eventId = (String) data.get("eventId");
                Map<String, String> params = (Map<String, String>) data.get("params");

                ua.logEvent(context, eventId, params);
            }
        }
    }

    public void handleSetDebugMode(Context context, HashMap data, KTPluginExecutor.Callback runCallback) {
        if (null != data) {
            Boolean enabled = (Boolean) data.get("enabled");
            // A missing value turns debugging off rather than leaving it unchanged.
            debugEnabled = null == enabled ? false : enabled;
        }
    }

    public void handleStartSession(Context context, HashMap data, KTPluginExecutor.Callback runCallback) {
        if (null != data) {
            String appKey = (String) data.get("appKey");
            if (!TextUtils.isEmpty(appKey)) {
                UmaAnalytics ua = getInstance(context, appKey);
                ua.startSession(context);
            }
        }
    }

    /**
     * Creates the instance for the key if none exists yet, then clears its session.
     */
    public void handleEndSession(Context context, HashMap data, KTPluginExecutor.Callback runCallback) {
        if (null != data) {
            String appKey = (String) data.get("appKey");
            if (!TextUtils.isEmpty(appKey)) {
                UmaAnalytics ua = getInstance(context, appKey);
                ua.endSession(context);
            }
        }
    }

    public void handleSetChannel(Context context, HashMap data, KTPluginExecutor.Callback runCallback) {
        if (null != data) {
            String c = (String) data.get("channel");
            if (!TextUtils.isEmpty(c)) {
                // An empty value is ignored, so a channel once set cannot be cleared this way.
                channel = c;
            }
        }
    }
}
