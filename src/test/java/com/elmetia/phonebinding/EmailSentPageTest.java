/*
 * An inbox reward is claimed while the account's email is not active. The claim must open
 * EmailSentPage with the account's address, and confirming there sends one mail. A second confirm,
 * after a page transition, is refused with a five-minute wait toast, and the outbox still holds
 * one mail. The inbox taps go through InboxPageTestRows so throttling and pending work are
 * handled.
 */
package com.elmetia.phonebinding;

import static com.elmetia.phonebinding.Player.tap;
import static com.elmetia.phonebinding.Player.text;
import static com.elmetia.phonebinding.Player.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elmetia.inbox.InboxPageTestRows;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.standin.AccountRoutes;
import com.elmetia.standin.InboxRoutes;
import com.elmetia.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmailSentPageTest {

    @Test
    public void claimingARewardWithAnUnboundEmailAsksToActivateItAndResendsAtMostOnceInFiveMinutes() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            // email_active is set on the server record before login, so the login reads it.
            AccountRoutes.find(server, "user_id", "1001").put("email_active", -1); // the address is not bound yet
            // The reward message has alert level 2 and one reward entry of 50 gems.
            InboxRoutes.put(server, new JSONObject().put("type", "reward").put("title", "Level 10 prize")
                    .put("content", "50 gems").put("create_time", 1700001000).put("alert_level", 2)
                    .put("rewards", new JSONArray().put(new JSONObject().put("type_id", "gem").put("name", "Gems").put("value", "50"))));
            Player player = new Player(server).openMeTab("alice", "secret1");
            com.elmetia.example.ExampleStart.tapTab(player.window, 0); // the inbox button is on the first tab
            // The view with id 999 is tapped first. Then the action button of the first laid-out
            // row claims the reward.
            InboxPageTestRows.tap(player.window.findViewById(999));
            InboxPageTestRows.tap(InboxPageTestRows.action(InboxPageTestRows.row(player.window, 0)));

            // The claim does not complete; instead EmailSentPage shows the account's address.
            assertTrue(top() instanceof EmailSentPage);
            assertEquals("alice@example.com", text(R.id.lanvotec_title_describe));
            tap(R.id.lanvotec_confrim);
            assertTrue(top() instanceof EmailBindSuccessPage);
            JSONArray outbox = server.state.getJSONObject("profile").getJSONArray("outbox");
            assertEquals("alice@example.com", outbox.getJSONObject(0).getString("to"));

            ((BasePage) top()).transitionToPage(player.game, null, null);
            // After the page transition and an idle, the second confirm comes within five minutes
            // of the first send. It is refused with a toast, and the outbox length stays at 1.
            Player.idle();
            tap(R.id.lanvotec_confrim);
            assertEquals("Please wait 5 minutes before sending another email", ShadowToast.getTextOfLatestToast());
            assertEquals(1, outbox.length());
        } finally {
            Player.close();
            server.stop();
        }
    }
}
