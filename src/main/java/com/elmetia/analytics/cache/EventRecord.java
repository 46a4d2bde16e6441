/*
 * Holds one analytics event as it is cached and uploaded: its record key, a timestamp in seconds,
 * a millisecond id string and string-valued params. Records are built from live params, turned
 * into JSON by toJson for the cache file and the upload body, and rebuilt from that JSON by
 * fromJson when the cache is read.
 */
package com.elmetia.analytics.cache;

import android.text.TextUtils;

import com.elmetia.login.LoginManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class EventRecord {
	String recordKey;
	Hashtable<String, String> values;
	long timestamp;
	String uniqueId;
	
	/**
	 * Only fromJson clears this; toJson then returns null, and loadFromFile skips the record.
	 */
	boolean valid = true;
	EventRecord() {
	}
	
	EventRecord(String recordKey, Map<String, Object> eventParams) {
		this.recordKey = recordKey;
		// Two clock reads: at 5000123 ms, timestamp is 5000 and uniq is "5000123", so records made
		// in the same millisecond share an id.
		timestamp = System.currentTimeMillis()/1000;
		uniqueId = String.valueOf(System.currentTimeMillis());
		values = new Hashtable<String, String>();
		// Put first, so a param named login_status overwrites it.
		values.put("login_status", LoginManager.isLoggedIn()?"1":"0");
		if (eventParams != null) {
			for (String key : eventParams.keySet()) {
				Object val = eventParams.get(key);
				// Null values are skipped because Hashtable rejects them; others are stored via
				// toString.
				if (val != null) {
					values.put(key, val.toString());
				}
			}
		}
	}
	
	JSONObject toJson() {
		// Any exception, as well as an invalid record, yields null.
		try {
			if (valid) {
				JSONObject object = new JSONObject();
				object.put("record_key", this.recordKey);
				object.put("timestamp", this.timestamp);
				object.put("uniq", this.uniqueId);
				if (this.values != null) {
					JSONObject vObj = new JSONObject();
					Enumeration<String> keys = this.values.keys();
					while(keys.hasMoreElements()) {
						String key = keys.nextElement();
						vObj.put(key, values.get(key));
					}
					object.put("kv", vObj);
				}
				return object;
			}
		}
		 catch(Exception e) {
		}
		return null;
	}
	void fromJson(String json) {
		// A null or empty string leaves every field unset and valid still true.
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject object = new JSONObject(json);
				this.recordKey = object.optString("record_key");
				this.timestamp = object.optLong("timestamp");
				this.uniqueId = object.optString("uniq");
				JSONObject vObj = object.optJSONObject("kv");
				if (vObj != null) {
					this.values = new Hashtable<String, String>();
					Iterator<?> keys = vObj.keys();
					while (keys.hasNext()) {
					    String key = (String)keys.next();
					    // optString turns each value into a string, matching how the constructor
					    // stored them.
					    String val = vObj.optString(key);
					    this.values.put(key, val);
					}
				}
			} catch(Exception e) {
				valid = false;
			}
		}
	}
}
