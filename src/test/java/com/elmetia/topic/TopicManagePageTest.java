/*
 * Checks that a moderator can lock a topic. Logged in with the second seeded account, the test
 * opens topic 4's item menu, picks Manage, taps the lock entry and confirms. It then expects the
 * server's topic row to have locked set to 1.
 */
package com.elmetia.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopicManagePageTest {

    @Test
    public void aModeratorLocksATopic() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            TopicSteps s = new TopicSteps(server);
            s.openTopicsTab("bob", "secret2");
            s.openTopic("4");
            s.tap(s.find(R.id.kt_item_menu));
            s.pick("Manage");
            assertTrue(s.top() instanceof TopicManagePage);
            s.tap(s.find(R.id.lanvotec_user_manage_lock_layout));
            s.confirm("OK");
            assertEquals(1, s.stored("topics", "topic_id", 4).getInt("locked"));
            // The lock entry's title switches to Unlock, so the page shows the new state without
            // being reopened.
            assertEquals("Unlock", TopicSteps.text(s.top(), R.id.lanvotec_user_manage_lock_title));
        } finally {
            new TopicSteps(server).close();
            server.stop();
        }
    }
}
