/*
 * Shares topic 2 through the share menu and follows the effects. The share plugin's receiver
 * captures the status posted to the network, the server records a game/share/shared call, and the
 * server stores a reward message that the inbox then holds. The receiver is a static hook, so it
 * is set before the flow and reset to null in finally; otherwise later tests would keep adding to
 * this list.
 */
package com.elmetia.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elmetia.standin.InboxRoutes;
import com.elmetia.standin.StandInServer;
import com.lanvotec.plugin.sns.share.KTPluginShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashMap;

/** The share menu (KTSNSUtils) of a topic opened from the topics tab, through the share stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopicShareMenuTest {

    @Test
    public void aTopicSharedThroughTheMenuReachesTheNetworkAndTheServerPutsItsRewardInTheInbox() throws Exception {
        StandInServer server = new StandInServer().start();
        final ArrayList<HashMap<String, Object>> posted = new ArrayList<HashMap<String, Object>>();
        KTPluginShare.setReceiver(new KTPluginShare.Receiver() {
            public void onStatus(HashMap<String, Object> status) {
                posted.add(status);
            }
        });
        try {
            final TopicSteps s = new TopicSteps(server);
            s.openTopicsTab("alice", "secret1");
            TopicReplyPage page = (TopicReplyPage) s.openTopic("2");
            s.screenshot("share-topic");
            // the title bar's share button, then the network in the menu
            s.tap(page.getTitleBar().findViewById(0));
            s.pick("Share");
            // After Share is picked the flow ends on the reward list page, which is polled for
            // because it does not appear at once.
            s.waitFor(new TopicSteps.Check() {
                public boolean done() {
                    return s.top() instanceof RewardListPage;
                }
            });
            s.screenshot("share-reward-list");

            assertEquals(1, posted.size());
            // Exactly one status must have been posted, and its description names the topic and
            // the game.
            assertEquals("A topic on Stand-in Game", posted.get(0).get("description"));
            StandInServer.Call shared = server.lastCall("game/share/shared");
            // The server keys the reward message by type and type_id joined with a slash, so this
            // share is stored under "0/2".
            assertEquals("0", shared.param("type"));
            assertEquals("2", shared.param("type_id"));
            String message = server.state.getJSONObject("shared_rewards").getString("0/2");
            // InboxRoutes.find looks the message up in the server's inbox, and the message's first
            // reward must be Gold.
            assertEquals("Gold", InboxRoutes.find(server, message).getJSONArray("rewards").getJSONObject(0).getString("name"));
            assertTrue(s.top() instanceof RewardListPage);
        } finally {
            KTPluginShare.setReceiver(null);
            new TopicSteps(server).close();
            server.stop();
        }
    }
}
