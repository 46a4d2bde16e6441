/*
 * Stores the credentials and identifiers of the latest login attempt in preferences under
 * "kt_sso_login_user", as JSON encoded to UTF-8 and then Base64. saveToPrefs writes every field,
 * and loadFromPrefs rebuilds them. Both methods log and drop exceptions.
 */
package com.elmetia.login;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceHelper;

import org.json.JSONObject;

public class SsoLoginInfo {
	
	public int loginType;
	
	public String username;
	
	public String password;
	
	public String snsType;
	
	public String snsUserId;
	
	public String gameUserId;
	
	public String nickname;
	
	public String email;
	
	public String phone;
	
	public String countryCode;
	
	/**
	 * Returns null when the key is missing or empty and when decoding or parsing fails; otherwise
	 * every field is set.
	 */
	public static final SsoLoginInfo loadFromPrefs(Context context) {
		try {
			String encoded = PreferenceHelper.getPreferences(context).getString("kt_sso_login_user", null);
			if (!TextUtils.isEmpty(encoded)) {
				encoded = new String(Base64.decode(encoded, Base64.DEFAULT), "utf-8");
				JSONObject object = new JSONObject(encoded);
				SsoLoginInfo info = new SsoLoginInfo();
				// The opt getters fill gaps with defaults: a missing loginType gives 0 and a
				// missing string gives "". Because JSONObject.put drops null values, a field saved
				// as null comes back as "".
				info.loginType = object.optInt("loginType");
				info.username = object.optString("username");
				info.password = object.optString("password");
				info.snsType = object.optString("snsType");
				info.snsUserId = object.optString("snsUserId");
				info.gameUserId = object.optString("gameUserId");
				info.nickname = object.optString("nickname");
				info.email = object.optString("email");
				info.phone = object.optString("phone");
				info.countryCode = object.optString("countryCode");
				return info;
			}
		} catch(Exception e) {
			KTLog.error(SsoLoginInfo.class.getSimpleName(), "", e);
		}
		
		return null;
	}
	
	/**
	 * Overwrites the whole stored record, so fields this attempt left null are not carried over
	 * from an earlier one.
	 */
	public final void saveToPrefs(Context context) {
		try {
			JSONObject object = new JSONObject();
			object.put("loginType", this.loginType);
			object.put("username", this.username);
			object.put("password", this.password);
			object.put("snsType", this.snsType);
			object.put("snsUserId", this.snsUserId);
			object.put("gameUserId", this.gameUserId);
			object.put("nickname", this.nickname);
			object.put("email", this.email);
			object.put("phone", this.phone);
			object.put("countryCode", this.countryCode);
			
			// Written in the same format that loadFromPrefs decodes.
			PreferenceHelper.putString(context, "kt_sso_login_user", Base64.encodeToString(object.toString().getBytes("utf-8"), Base64.DEFAULT));
		} catch(Exception e) {
			KTLog.error(SsoLoginInfo.class.getSimpleName(), "", e);
		}
	}
	
}
