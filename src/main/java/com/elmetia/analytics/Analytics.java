/*
 * Static facade that sends each analytics call two ways: to a UmaAnalytics sender, keyed by the
 * elmetia or game key in KTBaseInfo, and to the EventUploader singleton when one can be built. The
 * static initializer creates the sender, registers one observer for the email and phone
 * bind-success notifications, and creates a synchronized session map. Callers store params under
 * "account_binding" with putData, and a bind success takes them out once and forwards them as
 * "account_binding_success". firstLaunch gates a one-time "elmetia_used" report.
 */
package com.elmetia.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.analytics.cache.EventUploader;
import com.elmetia.analytics.uma.UmaAnalytics;
import com.elmetia.core.AppContext;
import com.elmetia.login.LoginManager;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.stats.StatsReporter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class Analytics {
	private static UmaAnalytics sender;
	/**
	 * Synchronized so putData and getData can be called from different threads, including the
	 * notification observer.
	 */
	private static Map<String, Object> sessionData;
	/**
	 * Starts true in each process; logEvent clears it when an elmetia key is set, and
	 * reportFirstLaunch clears it.
	 */
	private static boolean firstLaunch;
	static {
		sender = new UmaAnalytics();
		
		Observer observer = new Observer() {
			
			@Override
			public void update(Observable observable, Object data) {
				Notification n = (Notification)data;
				if (n.hasName("kt.email.bind.success") || n.hasName("kt.phone.bind.success")) {
		    		// Passing true removes the entry, so a second bind notification finds null and
		    		// sends nothing; the value stored under this key must be a HashMap for the
		    		// cast to succeed.
		    		HashMap<String, Object> params = (HashMap<String, Object>)getData("account_binding", true);
		    		if (params != null) {
		    			// Goes only to EventUploader, not to the sender.
		    			Analytics.forwardEvent(AppContext.getContext(), "account_binding_success", params);
		    		}
				}
			}
		};
		NotificationCenter.addObserver(observer, "kt.email.bind.success");
		NotificationCenter.addObserver(observer, "kt.phone.bind.success");
		
		sessionData = Collections.synchronizedMap(new HashMap<String, Object>());
		firstLaunch = true;
	}
	
	/**
	 * Returns null for a missing key; with clearData the stored value is handed out once and then
	 * dropped.
	 */
	public static Object getData(String key, boolean clearData) {
		Object ret = sessionData.get(key);
		if (clearData) {
			sessionData.remove(key);
		}
		return ret;
	}
	
	public static void putData(String key, Object val) {
		sessionData.put(key, val);
	}
	/**
	 * Sends to the sender only when a elmetia key is set, but always forwards to EventUploader. Any
	 * logged event clears firstLaunch, so a later reportFirstLaunch sends nothing.
	 */
	public static void logEvent(Context context, String eventId, Map<String, Object> eventParams) {
		if (!TextUtils.isEmpty(KTBaseInfo.analyticsElmetiaKey)) {
			firstLaunch = false;
			HashMap<String, Object> p = new HashMap<String, Object>();
			p.put("appKey", KTBaseInfo.analyticsElmetiaKey);
			p.put("eventId", eventId);
			if (null != eventParams) {
				p.put("params", eventParams);
			}
			sender.handleLogEvent(context, p, null);
		}
		
		forwardEvent(context, eventId, eventParams);
	}
	
	public static void logEventStub(Context context, String eventId){}
	/**
	 * Uses the game key instead of the elmetia key and does not forward to EventUploader.
	 */
	public static void logEventSecondary(Context context, String eventId, Map<String,String> params) {
		if (!TextUtils.isEmpty(KTBaseInfo.analyticsGameKey)) {
			HashMap<String, Object> p = new HashMap<String, Object>();
			p.put("appKey", KTBaseInfo.analyticsGameKey);
			p.put("eventId", eventId);
			if (null != params) {
				p.put("params", params);
			}
			sender.handleLogEvent(context, p, null);
		}
	}
	
	public static void setFirstLaunch(boolean value) {
		firstLaunch = value;
	}
	/**
	 * Sends "elmetia_used" through both paths at most once, until setFirstLaunch(true) re-arms it.
	 * logEvent already clears the flag, and the last line clears it again when no elmetia key is
	 * set.
	 */
	public static void reportFirstLaunch(Context context) {
		if (firstLaunch) {
			logEvent(context, "elmetia_used", null);
			StatsReporter.logEvent(context, "elmetia_used", LoginManager.isLoggedIn(), null);
			firstLaunch = false;
		}
	}
	
	/**
	 * Starts a sender session under the elmetia key; nothing is sent when that key is empty.
	 */
	public static void activate(Context context) {
		if (!TextUtils.isEmpty(KTBaseInfo.analyticsElmetiaKey)) {
			HashMap<String, Object> p = new HashMap<String, Object>();
			p.put("appKey", KTBaseInfo.analyticsElmetiaKey);
			sender.handleStartSession(context, p, null);
		}
	}
	
	/**
	 * Same as activate, but under the game key.
	 */
	public static void activateSecondary(Context context) {
		if (!TextUtils.isEmpty(KTBaseInfo.analyticsGameKey)) {
			HashMap<String, Object> p = new HashMap<String, Object>();
			p.put("appKey", KTBaseInfo.analyticsGameKey);
			sender.handleStartSession(context, p, null);
		}
	}
	
	/**
	 * Ends the sender session for the game key only; nothing is sent when that key is empty.
	 */
	public static void deactivate(Context context) {
		if (!TextUtils.isEmpty(KTBaseInfo.analyticsGameKey)) {
			HashMap<String, Object> p = new HashMap<String, Object>();
			p.put("appKey", KTBaseInfo.analyticsGameKey);
			sender.handleEndSession(context, p, null);
		}
	}
	
	/**
	 * The flag is passed as "enabled" to the sender's debug-mode handler.
	 */
	public static final void setReportingEnabled(Context context, boolean enabled) {
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put("enabled", enabled);
		sender.handleSetDebugMode(context, p, null);
	}
	
	public static final void reportChannel(Context context, String channel) {
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put("channel", channel);
		sender.handleSetChannel(context, p, null);
	}
	
	/**
	 * getInstance returns null until KTBaseInfo.dataStats has both url and app_id, and in that
	 * case the event is dropped.
	 */
	public static void forwardEvent(Context context, String eventId, Map<String, Object> data) {
		EventUploader uploader = EventUploader.getInstance();
		if (uploader != null) {
			uploader.logEvent(context, eventId, data);
		}
	}
	/**
	 * The uploader's session start forces a flush when records are pending.
	 */
	public static void startSession(Context context) {
		EventUploader uploader = EventUploader.getInstance();
		if (uploader != null) {
			uploader.startSession(context);
		}
	}
	 
	public static void endSession(Context context) {
		EventUploader uploader =  EventUploader.getInstance();
		if (uploader != null) {
			uploader.endSession(context);
		}
	}
}
