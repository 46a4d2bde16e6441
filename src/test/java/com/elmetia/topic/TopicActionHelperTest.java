/*
 * Checks that the topic actions (like, favourite, vote and delete) reach the server, reading
 * results from the page's views and from the server's state JSON. One logged-in session visits
 * topics 2, 3 and 4 by going back to the list and reopening each. Going back and reopening topic 2
 * also shows that a like stays counted and selected after the detail page is loaded again.
 */
package com.elmetia.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;
import com.elmetia.widget.KTContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopicActionHelperTest {

    @Test
    public void aLikeFavouriteVoteAndDeleteReachTheServerAndALikeSurvivesAReload() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            TopicSteps s = new TopicSteps(server);
            s.openTopicsTab("alice", "secret1");
            KTContainer page = s.openTopic("2");
            View like = s.find(R.id.kt_like);
            assertEquals("1", TopicSteps.textIn(like));
            s.tap(like);
            assertEquals("2", TopicSteps.textIn(like));
            s.tap(((TopicReplyPage) page).getTitleBar().findViewById(1));
            // Title bar view 1 toggles the favourite: the first tap appends topic 2 after the
            // seeded favourite on topic 5 for user 1001, and the second tap removes it again.
            assertEquals("[{\"topic_id\":5,\"user_id\":\"1001\"},{\"topic_id\":2,\"user_id\":\"1001\"}]", server.state.get("favorites").toString());
            s.tap(((TopicReplyPage) page).getTitleBar().findViewById(1));
            assertEquals("[{\"topic_id\":5,\"user_id\":\"1001\"}]", server.state.get("favorites").toString());

            // back to the list, then open it again: the like is kept
            s.back();
            // Idling after back lets the list page settle before openTopic searches its rows.
            s.idle();
            page = s.openTopic("2");
            assertEquals("2", TopicSteps.textIn(s.find(R.id.kt_like)));
            assertTrue(s.find(R.id.kt_like).isSelected());

            // vote for the second option of topic 3
            s.back();
            s.idle();
            s.openTopic("3");
            s.tap(TopicSteps.withText(s.find(R.id.kt_vote_list), "Mage"));
            s.tap(s.find(R.id.kt_vote_button));
            // The server stores each vote as an object whose ids array holds the chosen option
            // ids, so choosing Mage in topic 3 must send [2].
            assertEquals("[2]", server.state.getJSONArray("votes").getJSONObject(0).get("ids").toString());

            // delete her own topic 4 from its menu
            s.back();
            s.idle();
            s.openTopic("4");
            s.tap(s.find(R.id.kt_item_menu));
            s.pick("Delete");
            s.confirm("OK");
            // The stored topic row stays with deleted set to 1, while the list's row for topic 4
            // disappears.
            assertEquals(1, s.stored("topics", "topic_id", 4).getInt("deleted"));
            assertNull(s.row((ListView) s.find(R.id.lanvotec_topic_listview), "4"));
        } finally {
            new TopicSteps(server).close();
            server.stop();
        }
    }
}
