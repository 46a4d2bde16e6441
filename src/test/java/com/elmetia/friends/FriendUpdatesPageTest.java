/*
 * Makes alice and bob friends, logs alice in, opens the Community window on tab 4, her own page,
 * and taps "Friend updates". The FriendUpdatesPage topic list must begin with bob's post and end
 * with his topic's title and the "No more updates" row, so nothing she did herself comes between
 * them.
 */
package com.elmetia.friends;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import com.elmetia.example.ExampleGameActivity;
import com.elmetia.example.ExampleStart;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;
import com.elmetia.widget.KTContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendUpdatesPageTest {

    /** From her own profile alice opens her friend updates: what bob did, not what she did. */
    @Test
    public void theFeedShowsWhatFriendsDid() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            FriendsSteps.befriend(server, "1001", "1002");
            ExampleGameActivity game = FriendsSteps.start(server);
            FriendsSteps.login("alice", "secret1");
            ExampleStart.tap(game, "Community");
            Dialog window = ExampleStart.waitForWindow();
            // tapTab returns the tab's container, which is where the "Friend updates" text is
            // searched for.
            KTContainer me = ExampleStart.tapTab(window, 4);
            FriendsSteps.settle();
            assertTrue(FriendsSteps.tapText(me.getView(), "Friend updates"));
            KTContainer page = FriendsSteps.top();
            assertTrue(page instanceof FriendUpdatesPage);
            String rows = FriendsSteps.rows((ListView) FriendsSteps.find(page, R.id.lanvotec_topic_listview));
            // her own like of bob's topic is not in her feed
            assertTrue(rows, rows.startsWith("bob posted a topic ") && rows.endsWith("Bob's first guide |No more updates |"));
        } finally {
            FriendsSteps.finish(server);
        }
    }
}
