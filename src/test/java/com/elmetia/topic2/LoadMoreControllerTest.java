/*
 * Tests how LoadMoreController turns a parsed page into its end-of-list and no-data signals. page
 * parses a JSON body into a Paginator of Topic items. The listener keeps only the last (ended,
 * noData) pair it was given. One controller is fed three pages in order, and its state is reset
 * before the last page so that page is judged as a first page.
 */
package com.elmetia.topic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.elmetia.model.Paginator;
import com.elmetia.model.Topic;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadMoreControllerTest {

    private static Paginator page(String json) throws Exception {
        Paginator p = new Paginator("topics", Topic.class);
        p.fromJSON(new JSONObject(json), null);
        return p;
    }

    @Test
    public void pagesCountByItemsAndEndOnEndedOrAShortTotal() throws Exception {
        // Slot 0 holds ended and slot 1 holds noData; each onLoadResult overwrites both.
        final boolean[] result = new boolean[2];
        LoadMoreController more = new LoadMoreController(new ListView(RuntimeEnvironment.getApplication()),
                new LoadMoreController.LoadMoreListener() {
                    public void onLoadMore() {
                    }

                    public void onLoadResult(boolean ended, boolean noData) {
                        result[0] = ended;
                        result[1] = noData;
                    }
                });
        more.getState().mode = 1;
        more.setRefreshed(true);
        // a full page with more to come: the next page starts at item 20
        more.onPageLoaded(page("{\"topics\":[{},{}],\"total\":45,\"ended\":0}"), 20);
        assertFalse(result[0]);
        assertTrue(more.canLoadMore());
        // The page held only 2 items, yet the count reads 20, the page size passed in, so the
        // count follows the requested size rather than the items received.
        assertEquals(20, more.getState().getPageCount());
        // "ended":1 ends the list
        more.onPageLoaded(page("{\"topics\":[{}],\"total\":45,\"ended\":1}"), 20);
        assertTrue(result[0]);
        assertFalse(more.canLoadMore());
        // without "ended", a total that fits in one page ends it; an empty first page has no data
        more.getState().reset();
        // Total 0 with no "ended" key and no items after the reset must set both flags.
        more.onPageLoaded(page("{\"topics\":[],\"total\":0}"), 20);
        assertTrue(result[0]);
        assertTrue(result[1]);
    }
}
