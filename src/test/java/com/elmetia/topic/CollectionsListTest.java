/*
 * Walks the collections flow through the UI with TopicSteps. It opens the topics tab logged out,
 * scrolls the hot list to reach the "More collections" link, opens collection 7 from the list
 * page, and then opens one of its topics. After each tap the test checks the controller on top of
 * the page stack or the request the server recorded.
 */
package com.elmetia.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.elmetia.example.ExampleStart;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectionsListTest {

    @Test
    public void fromTheHotPageAPlayerOpensAllCollectionsThenOneWithItsTopicsThenATopic() throws Exception {
        StandInServer server = new StandInServer().start();
        TopicSteps steps = new TopicSteps(server);
        try {
            steps.openTopicsTab(null, null);
            ExampleStart.tapTab(steps.window, 0);
            steps.idle();
            ListView hot = (ListView) steps.window.findViewById(R.id.lanvotec_topic_listview);
            // The link sits at the end of the hot list, and ListView builds views only for visible
            // rows, so the list is scrolled there before the text search.
            hot.setSelection(hot.getCount() - 1);
            steps.idle();
            steps.tap(TopicSteps.withText(steps.window.getWindow().getDecorView(), "More collections"));
            assertTrue(steps.top() instanceof CollectionsListController);
            // Picks the row for collection 7 in the list page's ListView.
            steps.tap(steps.row((ListView) steps.find(R.id.lanvotec_topic_listview), "7"));
            assertTrue(steps.top() instanceof CollectionDetailsController);
            steps.screenshot("collection-detail");
            View page = ((CollectionDetailsController) steps.top()).getView();
            // the header (title, topic count) and the collection's stored topics, summaries merged in
            assertNotNull(TopicSteps.withText(page, "Beginner's guides"));
            assertNotNull(TopicSteps.withText(page, "Topics 2"));
            // The summaries request lists the collection's topic ids in stored order, 2 before 1.
            assertEquals("2,1", server.lastCall("game/topic/summaries").param("topic_ids"));
            // Inside the detail page the topics live in lanvotec_collections_listview, not the
            // list id used on the previous page.
            steps.tap(steps.row((ListView) steps.find(R.id.lanvotec_collections_listview), "2"));
            assertTrue(steps.top() instanceof TopicReplyPage);
            assertEquals("2", server.lastCall("game/topic/detail").param("topic_id"));
        } finally {
            steps.close();
            server.stop();
        }
    }
}
