/*
 * Opens topic 3 while logged out and checks its detail call, its content, its vote list and the
 * first page of replies. Replies come in pages of 20: the list starts with 20 rows, and reaching
 * its last row makes a topic/reply/list call with cursor 20. That call brings in reply 25 and the
 * footer's end text.
 */
package com.elmetia.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.core.ItemAdapter;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopicReplyPageTest {

    @Test
    public void aTopicOpensWithItsVoteAndRepliesAndLoadsMoreAtTheEnd() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            TopicSteps s = new TopicSteps(server);
            s.openTopicsTab(null, null);
            TopicReplyPage page = (TopicReplyPage) s.openTopic("3");
            assertEquals("3", server.lastCall("game/topic/detail").param("topic_id"));
            assertEquals("Vote for your main class.", ((TextView) s.find(R.id.kt_item_content)).getText().toString());
            assertNotNull(s.find(R.id.kt_vote_list));

            // 25 replies: the first 20, then the rest once the player scrolls to the end
            ListView list = (ListView) s.find(R.id.lanvotec_topicrepley_listview);
            assertEquals(20, ItemAdapter.from(list).getCount());
            // Selecting the last position scrolls the list to its end, and the idle that follows
            // lets the next page's request and the list update run.
            list.setSelection(list.getCount() - 1);
            s.idle();
            assertEquals("20", server.lastCall("topic/reply/list").param("cursor"));
            assertNotNull(s.row(list, "25"));
            // The footer lives in the page's view, outside the list's adapter rows, so it is read
            // through page.getView.
            assertEquals("No more replies", ((TextView) page.getView().findViewById(R.id.lanvotec_footerview_text)).getText().toString());
        } finally {
            new TopicSteps(server).close();
            server.stop();
        }
    }
}
