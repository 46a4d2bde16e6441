/*
 * Tracks a signed-in user's security verification budget and disabled time, persisted through
 * toJson and fromJSON. Each consumeVerify spends one verification; reaching zero disables the
 * user, which records the time, asks for verification and posts a "kt.sso.disabled" notification
 * carrying this object, while a count still above zero just asks again through
 * SsoManager.addAccount. reset restores the budget of two and requests verification, whereas clear
 * restores it silently.
 */
package com.elmetia.model;

import android.content.Context;

import com.elmetia.core.Identifiable;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.elmetia.login.SsoManager;

import org.json.JSONObject;

public class SsoUser implements Identifiable,JsonParsable {
    public UserModel user;
    private long disabledTime;
    private int securityVerifyCount = 2;

    private void disable(Context context, boolean whetherShowPrompt) {
        disabledTime = System.currentTimeMillis();
        securityVerifyCount = 0;
        if (whetherShowPrompt) {
            requestVerify(context);
        }
        Notification notification = new Notification("kt.sso.disabled");
        notification.obj = this;
        NotificationCenter.post(notification);
    }

    private void requestVerify(Context context) {
        SsoManager.addAccount(context, this);
    }

    public void reset(Context context) {
        this.securityVerifyCount = 2;
        this.disabledTime = 0;
        requestVerify(context);
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > disabledTime + 8640000 * 10;
    }

    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            if (this.user != null) {
                json.put("user", user.toJson());
            }
            json.put("disabled_time", this.disabledTime);
            json.put("security_verify_count", this.securityVerifyCount);
        } catch (Exception e) {
            KTLog.error("KTSSOUser", "", e);
            // Any failure while building yields null rather than a partial object.
            json = null;
        }
        return json;
    }

    public void consumeVerify(Context context) {
        // Example: from the default of two, the first call leaves one and requests verification,
        // and the second leaves zero and disables.
        securityVerifyCount--;
        if (securityVerifyCount <= 0) {
            disable(context, true);
        } else {
            requestVerify(context);
        }
    }

    public int getSecurityVerifyCount() {
        return securityVerifyCount;
    }

    public void clear() {
        securityVerifyCount = 2;
        disabledTime = 0;
    }

    @Override
    public String getId() {
        return this.user == null ? null : this.user.getId();
    }

    @Override
    public void fromJSON(JSONObject json, String tag) {
        if (json != null) {
            user = new UserModel();
            user.fromJSON(json.optJSONObject("user"), tag);
            this.disabledTime = json.optLong("disabled_time");
            this.securityVerifyCount = json.optInt("security_verify_count");
            // A restored record that has not expired gets count zero; an expired one with zero is
            // reset to two, so an expired record saved with one keeps one.
            if(!this.isExpired()){
            	securityVerifyCount = 0;
            }
            if (this.isExpired() && this.securityVerifyCount == 0) {
            	this.securityVerifyCount = 2;
            }
        }
    }
}
