/*
 * Two tests on how notices are grouped by alert level. The first feeds two batches into a
 * NoticeArrayStack: level 1 notices become banners, level 3 notices become interstitials, and a
 * fresh stack's load reads the kept interstitial back. The second lets the example start fill the
 * shared instance from the server's inbox. It then nulls the instance and sdkReady and starts
 * again, so the kept interstitial must be reloaded.
 */
package com.elmetia.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elmetia.core.AppContext;
import com.elmetia.core.ConnectionCheck;
import com.elmetia.example.ExampleStart;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.NotificationMessage;
import com.elmetia.standin.StandInServer;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoticeArrayStackTest {

    /**
     * Only msgId and alertLevel are set; every other field keeps its default.
     */
    private static NotificationMessage notice(String id, int level) {
        NotificationMessage m = new NotificationMessage();
        m.msgId = id;
        m.alertLevel = level;
        return m;
    }

    private static ArrayList<JsonParsable> batch(NotificationMessage... notices) {
        ArrayList<JsonParsable> list = new ArrayList<JsonParsable>();
        for (NotificationMessage n : notices) {
            list.add(n);
        }
        return list;
    }

    @Test
    public void noticesAreSortedByAlertLevel() {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        NoticeArrayStack stack = new NoticeArrayStack();
        // Trace: after batch one, banners are b1 and interstitials i1. Batch two puts b2 and b3
        // before b1 and replaces i1 with i2. Level 0 a1 is in neither list checked.
        stack.addNotices(batch(notice("b1", 1), notice("i1", 3), notice("a1", 0)));
        stack.addNotices(batch(notice("b2", 1), notice("b3", 1), notice("i2", 3)));

        // the newest banner batch comes first, in its own order; only the newest interstitial stays
        assertEquals("b2", ((NotificationMessage) stack.getBanners().get(0)).msgId);
        assertEquals("b3", ((NotificationMessage) stack.getBanners().get(1)).msgId);
        assertEquals("b1", ((NotificationMessage) stack.getBanners().get(2)).msgId);
        assertEquals(1, stack.getInterstitials().size());
        assertEquals("i2", ((NotificationMessage) stack.getInterstitials().get(0)).msgId);
        // Both flags are set once notices have been added. Their values are checked as given.
        assertTrue(ConnectionCheck.isFlagSet(128));
        assertTrue(ConnectionCheck.isFlagSet(64));

        // the interstitial is kept across a restart
        NoticeArrayStack restarted = new NoticeArrayStack();
        restarted.load();
        assertEquals("i2", ((NotificationMessage) restarted.getInterstitials().get(0)).msgId);
    }

    @Test
    public void theStartFeedsTheNoticesFromTheMessagesNotSeenBeforeAndTheNextStartLoadsTheKeptOne() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            // Nulling the static instance and clearing flags 1, 64 and 128 makes everything
            // checked below come from this start and not an earlier test.
            NoticeArrayStack.instance = null;
            ConnectionCheck.setFlag(1 | 64 | 128, false);
            ExampleStart.launch(server);
            // The wait ends once flag 1 is set, after at most 200 rounds.
            for (int i = 0; i < 200 && !ConnectionCheck.isFlagSet(1); i++) {
                ExampleStart.idle();
            }
            // stand-in inbox: 3 is a banner, 2 an alert, 1 an interstitial notice
            NoticeArrayStack notices = NoticeArrayStack.getInstance();
            // Only message 3 ends up among the banners; message 2 is not one of them.
            assertEquals(1, notices.getBanners().size());
            assertEquals("3", ((NotificationMessage) notices.getBanners().get(0)).msgId);
            assertEquals("1", ((NotificationMessage) notices.getInterstitials().get(0)).msgId);
            assertTrue(ConnectionCheck.isFlagSet(128));
            assertTrue(ConnectionCheck.isFlagSet(64));

            // the game starts again (nothing in memory, no message new): the kept interstitial is back
            NoticeArrayStack.instance = null;
            // Clearing sdkReady makes the launch run the start again. With the instance null, the
            // interstitial can only come from stored data.
            KTBaseInfo.sdkReady = false;
            ExampleStart.launch(server);
            assertEquals("1", ((NotificationMessage) NoticeArrayStack.getInstance().getInterstitials().get(0)).msgId);
        } finally {
            server.stop();
        }
    }
}
