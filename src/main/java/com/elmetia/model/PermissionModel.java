/*
 * Keeps the current management role and permission keys in static fields shared by all instances.
 * Parsing any instance with fromJSON therefore replaces the state that hasPermission reads.
 * refreshPermissions sends its request only when a user is logged in.
 */
package com.elmetia.model;

import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.Identifiable;
import com.elmetia.login.LoginManager;
import com.elmetia.topic.api.TopicApi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionModel implements Identifiable, JsonParsable, Cloneable {

    public static int              role         = 0;

    public static ArrayList<String> permissions = new ArrayList<String>();

    /**
     * 刷新权限
     */
    public static void refreshPermissions() {
        if (LoginManager.isLoggedIn()) {
            // The onFinish callback here is empty, so this method itself does not change role or
            // permissions.
            TopicApi.getManagePermission(String.valueOf(KTBaseInfo.gameId), new KTNetRequestAdapter() {
                @Override
                public void onFinish(KTNetRequest req, boolean success, Object obj, Object err) {
                };
            });
        }
    }

    public static boolean hasPermission(String key) {
        if (!TextUtils.isEmpty(key)) {
            for (int i = 0; i < permissions.size(); i++) {
                if (key.equals(permissions.get(i))) {
                    return true;
                }
            }
            return false;
        }
        // An empty or null key asks whether any permission is held at all; e.g. a list holding one
        // entry gives true.
        return permissions.size() > 0;
    }

    @Override
    public void fromJSON(JSONObject json, String key) {
        if (json != null) {
            role = json.optInt("role");
            JSONArray jArray = json.optJSONArray("permission");
            // The list is cleared only for a non-null object. A missing permission array leaves it
            // empty, while a null object keeps the old entries.
            permissions.clear();
            if (jArray != null) {
                for (int i = 0; i < jArray.length(); i++) {
                    permissions.add(jArray.optString(i));
                }
            }
        }
    }

    @Override
    public String getId() {
        return null;
    }
}
