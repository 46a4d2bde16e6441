/*
 * Checks SearchHistory's stored list. Eleven added keywords leave only the newest ten, a keyword
 * matching a kept one apart from case is not added again, and clearing leaves the list empty.
 */
package com.elmetia.topic;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.elmetia.model.SearchHistoryItem;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

    private static void add(Context ctx, String keyword) {
        SearchHistoryItem item = new SearchHistoryItem();
        item.keyword = keyword;
        SearchHistory.addHistory(ctx, item);
    }

    @Test
    public void keepsTenInOrderDropsOldestAndSkipsDuplicates() {
        Context ctx = RuntimeEnvironment.getApplication();
        for (int i = 0; i <= 10; i++) {
            add(ctx, "k" + i);
        }
        // "K5" differs from the kept "k5" only in case. Had it been added, it would have pushed
        // out k1 and become the last entry, so the assertions below would fail.
        add(ctx, "K5");
        ArrayList<SearchHistoryItem> history = SearchHistory.loadHistory(ctx);
        assertEquals(10, history.size());
        // stored oldest first (TopicSearchController shows them reversed, newest first); k0 was trimmed
        assertEquals("k1", history.get(0).keyword);
        assertEquals("k10", history.get(9).keyword);

        SearchHistory.clearHistory(ctx);
        assertEquals(0, SearchHistory.loadHistory(ctx).size());
    }
}
