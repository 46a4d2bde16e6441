/*
 * Parses a page of game notification messages and tracks lastMsgId. That id comes from last_msg_id
 * or, when that is empty or "0", from the first parsed message. The item list is rebuilt on each
 * call from the array under itemsKey.
 */
package com.elmetia.s.pagination;

import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.NotificationMessage;
import com.elmetia.model.Paginator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameInformPagination extends Paginator {

    public String lastMsgId;

    public GameInformPagination(String name, Class itemClazz) {
        super(name, itemClazz);
    }
    
    @Override
    public void fromJSON(JSONObject json, String type) {
        super.fromJSON(json, type);
        
        // json must be non-null here. A missing key gives an empty string, which the check below
        // treats the same as "0".
        lastMsgId = json.optString("last_msg_id");

        JSONArray objectArray = json.optJSONArray(itemsKey);
        int arrLen = objectArray == null ? 0 : objectArray.length();
        JSONObject objectJson = null;
        items = new ArrayList<JsonParsable>();
        for(int i=0; i<arrLen; i++) {
            try {
                if(itemClass != null && JsonParsable.class.isAssignableFrom(itemClass)){
                    JsonParsable item = (JsonParsable)itemClass.newInstance();
                    objectJson = objectArray.optJSONObject(i);
                    item.fromJSON(objectJson, type);
                    items.add(item);
                    // fall back to the first message's id when the server sent none
                    if(i == 0 && (TextUtils.isEmpty(lastMsgId) || "0".equals(lastMsgId))) {
                        lastMsgId = ((NotificationMessage)item).msgId;
                    }
                }
            } catch (InstantiationException e) {
                KTLog.error("KTGameInformPagination", "", e);
            } catch (IllegalAccessException e) {
                KTLog.error("KTGameInformPagination", "", e);
            }
        }
    }
}
