/*
 * Keeps, for each message type, only the latest message in a static map, together with the
 * templates string. save writes both as one JSON document into the preferences.
 */
package com.elmetia.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceHelper;
import com.elmetia.model.AdItem;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The latest update message of each type ("reply_up", "like_up", "user_up", "topic_up",
 * "friend_request") from the message status query, and the message templates sent with it.
 */
public class MessageStore {

    /**
     * One entry for each type; a later put for the same type replaces the earlier message.
     */
    private static final HashMap<String, AdItem> messages = new HashMap<String, AdItem>();

    private static String templates;

    public static synchronized void put(String type, AdItem item) {
        messages.put(type, item);
    }

    public static synchronized void setTemplates(String json) {
        templates = json;
    }

    /**
     * Stores the messages (and the templates known so far) in the preferences.
     */
    public static synchronized void save(Context context) {
        // The saved JSON has the shape {"messages": {type: message JSON}, "templates": {…}}.
        try {
            JSONObject json = new JSONObject();
            JSONObject items = new JSONObject();
            for (Map.Entry<String, AdItem> e : messages.entrySet()) {
                items.put(e.getKey(), e.getValue().toJson());
            }
            json.put("messages", items);
            // templates must hold a JSON object. If it does not, the exception is logged and
            // nothing is saved.
            if (templates != null) {
                json.put("templates", new JSONObject(templates));
            }
            SharedPreferences.Editor editor = PreferenceHelper.getEditor(context);
            // Each save overwrites the whole stored document. The map is never cleared here, so
            // every message type seen so far is written again.
            editor.putString("kt_message_store", json.toString());
            PreferenceHelper.commit(editor);
        } catch (Exception e) {
            KTLog.error("KTMessageStore", "", e);
        }
    }
}
