/*
 * Parses a page of reward items along with the message id, signature and redeem code sent with
 * them, and can check that signature against the parsed items. verifySignature reads the items
 * that fromJSON built, so its answer depends on a prior parse.
 */
package com.elmetia.s.pagination;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.PasswordHasher;
import com.elmetia.core.AppContext;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.open.KTRewardItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameRewardsPagination extends Paginator {

    public String msgId;
    
    public String signature;
    
    public String redeemCode;

    public GameRewardsPagination(String name, Class itemClazz) {
        super(name, itemClazz);
    }
    
    public boolean verifySignature(String timestamp) {
        // url-encoded "typeId=value" pairs joined by '&'
        String params = "";
        boolean first = true;
        for(JsonParsable jsonObj : getItems()) {
            KTRewardItem rewardItem = (KTRewardItem)jsonObj;
            params += (first ? "" : "%26") + rewardItem.getTypeId() + "%3D" + rewardItem.getValue();
            first = false;
        }
        
        String text = timestamp + params;
        String targetSig = PasswordHasher.hash(AppContext.getAppSecret() + text);
        // The string is built in list order, which follows the JSON array, so the same items in a
        // different order give a different hash input. The final comparison ignores letter case.
        boolean isEqual = targetSig.equalsIgnoreCase(signature);
        return isEqual;
    }
    
    @Override
    public void fromJSON(JSONObject json, String type) {
        super.fromJSON(json, type);
        
        msgId = json.optString("msg_id");
        signature = json.optString("signature");
        redeemCode = json.optString("redeem_code");

        JSONArray objectArray = json.optJSONArray(itemsKey);
        int arrLen = objectArray == null ? 0 : objectArray.length();
        JSONObject objectJson = null;
        // The list is rebuilt on each call. Entries that fail to instantiate are logged and
        // skipped, and nothing is added when itemClass is null or not a JsonParsable.
        items = new ArrayList<JsonParsable>();
        for(int i=0; i<arrLen; i++) {
            try {
                if(itemClass != null && JsonParsable.class.isAssignableFrom(itemClass)) {
                    JsonParsable item = (JsonParsable)itemClass.newInstance();
                    objectJson = objectArray.optJSONObject(i);
                    item.fromJSON(objectJson, type);
                    items.add(item);
                }
            } catch (InstantiationException e) {
                KTLog.error("KTGameRewardsPagination", "", e);
            } catch (IllegalAccessException e) {
                KTLog.error("KTGameRewardsPagination", "", e);
            }
        }
    }
}
