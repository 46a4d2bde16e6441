/*
 * Holds one notification message. fromJSON reads the flat fields plus action_data.type, and toJson
 * writes the same keys back with actionType nested under action_data again, so a message can be
 * stored as JSON and parsed again. clicked is private and moves only through this JSON.
 */
package com.elmetia.model;

import com.lanvotec.util.JsonUtils;
import com.elmetia.core.Identifiable;

import org.json.JSONObject;

/**
 * 消息实体
 */
public class NotificationMessage implements Identifiable, JsonParsable {
    public String msgId;
    public String type;
    public String clickValue;
    public long createTime;
    public String title;
    public String content;
    public String downloadUrl;
    public String iconUrl;
    public int alertLevel;
    public String status;
    public String buttonTitle;
    private int clicked;
    public int actionType;

    /**
     * The JSON methods neither read nor write pinned and priority, so they keep their defaults
     * (false and 2) across a round trip.
     */
    public boolean pinned = false;
    public int priority = 2;

    @Override
    public String getId() {
        return msgId;
    }

    public JSONObject toJson() {
        JSONObject ob = new JSONObject();
        try {
            ob.put("msg_id", msgId);
            ob.put("type", type);
            ob.put("click_value", clickValue);
            ob.put("create_time", createTime);
            ob.put("title", title);
            ob.put("content", content);
            ob.put("download_url", downloadUrl);
            ob.put("icon_url", iconUrl);
            ob.put("alert_level", alertLevel);
            ob.put("status", status);
            ob.put("button_title", buttonTitle);
            ob.put("clicked", clicked);

            JSONObject action_data = new JSONObject();
            action_data.put("type", actionType);
            ob.put("action_data", action_data);

        } catch(Exception e) {
        }
        // If a put throws, the exception is swallowed, and the returned object holds only the keys
        // added before it.
        return ob;
    }

    @Override
    public void fromJSON(JSONObject json, String cachedJson) {
        // Input is whatever JsonUtils.resolve gives for the cached string and the live object;
        // null leaves every field unchanged.
        JSONObject data = JsonUtils.resolve(cachedJson, json);
        if (data != null) {
            msgId = data.optString("msg_id");
            type = data.optString("type");
            clickValue = data.optString("click_value");
            createTime = data.optLong("create_time");
            title = data.optString("title");
            content = data.optString("content");
            downloadUrl = data.optString("download_url");
            iconUrl = data.optString("icon_url");
            alertLevel = data.optInt("alert_level");
            status = data.optString("status");
            clicked = data.optInt("clicked");
            buttonTitle = data.optString("button_title");
            JSONObject action_data = data.optJSONObject("action_data");
            // When action_data is absent, actionType keeps its previous value, 0 on a new object.
            if(action_data != null) {
                actionType = action_data.optInt("type");
            }
        }
    }

}
