/*
 * A generic page parser. fromJSON reads the paging keys, then uses reflection on itemClass to
 * build one JsonParsable per element of the array under itemsKey, passing args on to each. A new
 * list replaces items on every parse, so callers choose the item type and key at construction and
 * read the result through getItems.
 */
package com.elmetia.model;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of a list response: the array under itemsKey parsed into itemClass, plus the paging
 * keys. ended is 1 on the last page and stays -10 when the server does not send it.
 */
public class Paginator implements JsonParsable {

    protected String itemsKey;
    protected Class itemClass;
    protected ArrayList<JsonParsable> items = new ArrayList<JsonParsable>();

    public int total;
    public long time;
    /**
     * -10 stays distinguishable from any value the server sends, such as 0 or 1.
     */
    public int ended = -10;
    public String nextCursorStr;
    public String previousCursorStr;

    public Paginator(String itemsKey, Class itemClass) {
        this.itemsKey = itemsKey;
        this.itemClass = itemClass;
    }

    public ArrayList<JsonParsable> getItems() {
        return items;
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void fromJSON(JSONObject json, String args) {
        if (json != null) {
            total = json.optInt("total");
            time = json.optLong("time");
            ended = json.optInt("ended", -10);
            nextCursorStr = json.optString("next_cursor_str");
            previousCursorStr = json.optString("previous_cursor_str");

            // A missing or non-array key gives zero items, yet items is still replaced by an empty
            // list below.
            JSONArray objectArray = json.optJSONArray(itemsKey);
            int arrLen = objectArray == null ? 0 : objectArray.length();
            items = new ArrayList<JsonParsable>();
            for (int i = 0; i < arrLen; i++) {
                try {
                    // When itemClass is null or not a JsonParsable, every element is skipped
                    // silently and the list stays empty.
                    if (itemClass != null && JsonParsable.class.isAssignableFrom(itemClass)) {
                        // newInstance needs an accessible no-argument constructor. A failure there
                        // logs and drops only that element, while exceptions thrown from fromJSON
                        // are not caught and end the parse.
                        JsonParsable item = (JsonParsable) itemClass.newInstance();
                        // optJSONObject gives null for an element that is not an object, and the
                        // item's fromJSON then receives that null.
                        item.fromJSON(objectArray.optJSONObject(i), args);
                        items.add(item);
                    }
                } catch (InstantiationException e) {
                    KTLog.error("KTPaginator", "", e);
                } catch (IllegalAccessException e) {
                    KTLog.error("KTPaginator", "", e);
                }
            }
        }
    }
}
