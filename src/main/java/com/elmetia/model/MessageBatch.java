/*
 * Parses a message batch and fans its contents out to shared stores as a side effect of fromJSON.
 * store_data is written to preferences, and each message is built as an AdItem. Known types are
 * registered in MessageStore, some with a ConnectionCheck flag, and the templates object is handed
 * to MessageStore. The messages field keeps every parsed item.
 */
package com.elmetia.model;

import android.content.SharedPreferences;

import com.lanvotec.util.JsonUtils;
import com.lanvotec.util.PreferenceHelper;
import com.elmetia.core.AppContext;
import com.elmetia.core.Identifiable;
import com.elmetia.core.ConnectionCheck;
import com.elmetia.core.MessageStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageBatch implements Identifiable, JsonParsable {
    public ArrayList<AdItem> messages;
    public String storeData;

    @Override
    public String getId() {
        return null;
    }

    @Override
    public void fromJSON(JSONObject json, String cachedJson) {
        JSONObject data = JsonUtils.resolve(cachedJson, json);
        if (data != null) {
            // Written and committed on every parse, so a batch without store_data saves "".
            storeData = data.optString("store_data");
            SharedPreferences.Editor editor = PreferenceHelper.getEditor(AppContext.getApplicationContext());
            editor.putString("kt_query_user_status_store_data",
                    storeData);
            PreferenceHelper.commit(editor);
            JSONArray messageArr = data.optJSONArray("messages");
            if (messageArr != null) {
                messages = new ArrayList<AdItem>();
                // Every item goes into messages whatever its type. Only the five listed types go
                // to MessageStore, keyed by type, so two items of one type are put under the same
                // key.
                for (int i = 0; i < messageArr.length(); ++i) {
                    AdItem item = AdItem.create(messageArr.optJSONObject(i));
                    messages.add(item);
                    if (item.type.equals("reply_up")) {
                        // Flag 8 is set for reply_up, 16 for like_up and 4 for friend_request;
                        // user_up and topic_up set no flag.
                        ConnectionCheck.setFlag(8, true);
                        MessageStore.put(item.type, item);
                    } else if (item.type.equals("like_up")) {
                        ConnectionCheck.setFlag(16, true);
                        MessageStore.put(item.type, item);
                    } else if (item.type.equals("user_up")) {
                        MessageStore.put(item.type, item);
                    } else if (item.type.equals("topic_up")) {
                        MessageStore.put(item.type, item);
                    } else if (item.type.equals("friend_request")) {
                        ConnectionCheck.setFlag(4, true);
                        MessageStore.put(item.type, item);
                    }
                }
                // Saved once after the loop, and only when a messages array was present.
                MessageStore.save(AppContext.getApplicationContext());
            }
            JSONObject obj = data.optJSONObject("templates");
            // Templates are set only when present.
            if (obj != null) {
                MessageStore.setTemplates(obj.toString());
            }
        }
    }
}
