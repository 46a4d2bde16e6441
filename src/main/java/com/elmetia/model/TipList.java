/*
 * Turns the "tips" string array into SearchHistoryItem entries of type 2, each with the string as
 * its keyword.
 */
package com.elmetia.model;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipList implements JsonParsable {
    public ArrayList<SearchHistoryItem> tips;

    @Override
    public void fromJSON(JSONObject json, String cachedJson) {
        JSONArray tipsStrings;
        try {
            // getJSONArray throws when "tips" is missing or not an array. The exception is only
            // printed, and tips keeps its previous value, null for a new object.
            tipsStrings = json.getJSONArray("tips");

            tips = new ArrayList<SearchHistoryItem>();
            for (int i = 0; i < tipsStrings.length(); i++) {
                String str = (String) tipsStrings.get(i);
                // Empty strings are skipped, so tips can be shorter than the array.
                if (!TextUtils.isEmpty(str)) {
                    SearchHistoryItem sh = new SearchHistoryItem();
                    sh.type = 2;
                    sh.keyword = str;
                    tips.add(sh);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
