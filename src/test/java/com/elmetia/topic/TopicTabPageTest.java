/*
 * Checks the topics tab's lists while logged out. It covers the default list of four topics and
 * its summaries call, the On top header leading to pinned topics, the category filter on the first
 * tab, the summary read mode and the Recommended tab. The list view is found again after each
 * change, because the page showing it can differ from the one before.
 */
package com.elmetia.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;

import com.elmetia.adapter.TopicSummaryAdapter;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;
import com.elmetia.widget.KTTabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopicTabPageTest {

    @Test
    public void theTabsListAllRecommendedAndPinnedTopicsByCategoryInEitherReadMode() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            TopicSteps s = new TopicSteps(server);
            TopicTabPage tab = s.openTopicsTab(null, null);
            ListView list = (ListView) s.find(R.id.lanvotec_topic_listview);
            assertEquals(4, ItemAdapter.from(list).getCount());
            // Summaries are requested for the listed topic ids, comma-joined in the list's order.
            assertEquals("5,4,3,2", server.lastCall("game/topic/summaries").param("topic_ids"));

            // the pinned topic is behind the list's "On top" header
            s.tap(TopicSteps.withText(list, "On top"));
            assertTrue(s.top() instanceof ToppedTopicsPage);
            // The pinned page reuses the lanvotec_topic_listview id, and pinned topic 1 must be
            // among its rows.
            assertNotNull(s.row((ListView) s.find(R.id.lanvotec_topic_listview), "1"));
            s.back();

            // category filter: tapping the first tab again offers the categories
            KTTabView tabs = (KTTabView) s.find(R.id.lanvotec_topic_tabview);
            // Tapping All, the tab already selected, opens the category popup instead of switching
            // tabs. Guides is then sent as category 2 and leaves two topics in the list.
            s.tap(TopicSteps.withText(tabs, "All"));
            s.pick("Guides");
            assertEquals("2", server.lastCall("game/topic/list").param("category"));
            list = (ListView) s.find(R.id.lanvotec_topic_listview);
            assertEquals(2, ItemAdapter.from(list).getCount());

            // read mode: summaries
            s.tap(((ViewGroup) tab.getTitleBar().findViewById(R.id.lanvotec_title_addbutton)).getChildAt(1));
            s.pick("Summary");
            list = (ListView) s.find(R.id.lanvotec_topic_listview);
            assertTrue(PageUtils.findListItem(list, "2") instanceof TopicSummaryAdapter);

            s.tap(TopicSteps.withText(tabs, "Recommended"));
            assertTrue(s.top() instanceof RecommendedTopicPage);
            list = (ListView) s.find(R.id.lanvotec_topic_listview);
            // The Recommended page holds topic 2 but not topic 3, so it shows a filtered subset of
            // the default list.
            assertNotNull(PageUtils.findListItem(list, "2"));
            assertNull(PageUtils.findListItem(list, "3"));
        } finally {
            new TopicSteps(server).close();
            server.stop();
        }
    }
}
