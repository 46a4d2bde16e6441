/*
 * From the community window's tab at index 4, opens the player's own topics and then the replies
 * they sent. It checks the user/topic/list call, the detail call of the opened topic and the shown
 * reply text. Rows of the kt_list list are found by id, and back is tapped twice: once to leave
 * the topic, once to leave the topics list.
 */
package com.elmetia.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
public class UserContentTest {

    @Test
    public void fromTheProfileAPlayerListsOwnTopicsOpensOneAndListsTheRepliesSent() throws Exception {
        StandInServer server = new StandInServer().start();
        TopicSteps steps = new TopicSteps(server);
        try {
            steps.openTopicsTab("alice", "secret1");
            // Idling after the tab change lets the tab's list fill before its row is looked up.
            ExampleStart.tapTab(steps.window, 4);
            steps.idle();
            steps.tap(steps.row((ListView) steps.find(R.id.kt_list), "2")); // "Topics"
            assertTrue(steps.top() instanceof UserContentController);
            steps.screenshot("own-topics");
            // User id 1001 is the account logged in with secret1, so the list is asked for that
            // user's topics.
            assertEquals("1001", server.lastCall("user/topic/list").param("user_id"));
            // alice's one topic (seeded, id 4)
            steps.tap(TopicSteps.withText(steps.window.getWindow().getDecorView(), "Dragon raid tonight"));
            assertTrue(steps.top() instanceof TopicReplyPage);
            assertEquals("4", server.lastCall("game/topic/detail").param("topic_id"));
            steps.back();

            steps.back();
            // Row 3 of the same list opens the replies the player sent, checked by the text of one
            // seeded reply.
            steps.tap(steps.row((ListView) steps.find(R.id.kt_list), "3")); // "Replies"
            steps.screenshot("own-replies");
            assertNotNull(TopicSteps.withText(steps.window.getWindow().getDecorView(), "Hello everyone!"));
        } finally {
            steps.close();
            server.stop();
        }
    }
}
