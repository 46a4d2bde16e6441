/*
 * One static call turns a community entry into a JSON record and hands the record's text to
 * GameApi.uploadStatistics, together with KTBaseInfo.gameId and the app's version name. A record
 * that cannot be built is logged under TAG and never uploaded.
 */
package com.elmetia.stats;

import android.content.Context;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.elmetia.core.api.GameApi;
import com.elmetia.model.KTBaseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Reports how the community was entered (the overlay shown, a notification page, the add-friends
 * page, a quick share, the first SDK use) to the SDK backend's statistics upload, with the login
 * state at that moment. Nothing is shown to the user and the result is not looked at.
 */
public class StatsReporter {
	private static final String TAG = "StatsReporter";

	/**
	 * @param entry    the entry name, e.g. "show", "mid_notification", "show_add_friends", "elmetia_used"
	 * @param loggedIn whether a user was logged in when the entry happened
	 * @param params   extra key/values of the entry; may be null
	 */
	public static void logEvent(Context context, String entry, boolean loggedIn, Map<String, Object> params) {
		JSONObject record = new JSONObject();
		try {
			record.put("entry", entry);
			// The login state goes as the string "1" or "0", not as a JSON boolean.
			record.put("login_status", loggedIn ? "1" : "0");
			// Whole seconds since the epoch, with milliseconds dropped: 12345678 ms becomes 12345.
			record.put("timestamp", System.currentTimeMillis() / 1000);
			if (params != null) {
				// The map is nested as its own object under "params" rather than merged into the
				// top level. A null map leaves the key out entirely.
				record.put("params", new JSONObject(params));
			}
		} catch (JSONException e) {
			KTLog.error(TAG, "cannot build the record of " + entry, e);
			return;
		}
		// The last argument is null, so nothing here sees the outcome of the upload.
		GameApi.uploadStatistics(KTBaseInfo.gameId, SysUtils.getVersionName(context), record.toString(), null);
	}
}
