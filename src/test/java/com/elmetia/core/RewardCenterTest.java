/*
 * Checks flag 1 of ConnectionCheck, the message box badge, against RewardCenter's inbox queries to
 * a StandInServer. The query made at launch sets the flag. A second query with no new messages
 * leaves it cleared, and a third after InboxRoutes adds a notification sets it again. The refresh
 * helper idles until the flag is set or 300 rounds pass, then idles 30 more, so a query that
 * should leave the flag cleared still gets time to finish.
 */
package com.elmetia.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elmetia.example.ExampleStart;
import com.elmetia.standin.InboxRoutes;
import com.elmetia.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardCenterTest {

    @Test
    public void theMessageBoxBadgeLightsOnlyForMessagesNotSeenBefore() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            // The flag is cleared before launch, so any set must come from the launch's own query.
            ConnectionCheck.setFlag(1, false);
            ExampleStart.launch(server);
            refresh(false);
            assertTrue(ConnectionCheck.isFlagSet(1));

            // Cleared again, so only a message not seen before can set it on the next query.
            ConnectionCheck.setFlag(1, false);
            refresh(true);
            assertFalse(ConnectionCheck.isFlagSet(1));

            InboxRoutes.put(server, new JSONObject().put("type", "notification").put("title", "Patch notes"));
            refresh(true);
            assertTrue(ConnectionCheck.isFlagSet(1));
        } finally {
            server.stop();
        }
    }

    /** Waits for the start's query, or asks again as the SDK does after a share. */
    private static void refresh(boolean again) {
        if (again) {
            RewardCenter.getInstance().refreshRewards();
        }
        for (int i = 0; i < 300 && !ConnectionCheck.isFlagSet(1); i++) {
            ExampleStart.idle();
        }
        for (int i = 0; i < 30; i++) {
            ExampleStart.idle();
        }
    }
}
