/*
 * Covers claiming inbox rewards. One test claims while logged in and checks the game's reward
 * listener, the server's claimed_by list and the row turning into a disabled Claimed button. The
 * other claims while logged out and follows the login pages back to the inbox. Both tests use a
 * fresh StandInServer, launch the example game and open the inbox through the community window.
 * Each logs out first because the login is static and can carry over from an earlier test.
 */
package com.elmetia.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.elmetia.example.ExampleGameActivity;
import com.elmetia.example.ExampleStart;
import com.elmetia.inbox.InboxPage;
import com.elmetia.inbox.InboxPageTestRows;
import com.elmetia.login.LoginManager;
import com.elmetia.phonebinding.Player;
import com.elmetia.standin.InboxRoutes;
import com.elmetia.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class RewardClaimTest {

    @Test
    public void aRewardPutIntoTheInboxIsClaimedOnceAndReachesTheGamesRewardListener() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            LoginManager.logout();
            // The reward holds one item, gem with the value 50, which the status text later shows
            // as gem=50.
            String id = InboxRoutes.put(server, new JSONObject().put("type", "reward").put("title", "Level 10 prize")
                    .put("content", "50 gems").put("create_time", 1700001000).put("alert_level", 2)
                    .put("rewards", new JSONArray().put(new JSONObject().put("type_id", "gem").put("name", "Gems")
                            .put("value", "50"))));
            ExampleGameActivity game = ExampleStart.launch(server);
            LoginManager.loginWithUsername("alice", "secret1", null);
            for (int i = 0; i < 100 && !LoginManager.isLoggedIn(); i++) {
                ExampleStart.idle();
            }
            ExampleStart.tap(game, "Community");
            Dialog window = ExampleStart.waitForWindow();
            InboxPageTestRows.tap(window.findViewById(999));
            // Row 0 is the reward just put in, as the title check confirms.
            TextView claim = InboxPageTestRows.action(InboxPageTestRows.row(window, 0));
            assertEquals("Level 10 prize", InboxPageTestRows.title(InboxPageTestRows.row(window, 0)));
            assertEquals("Claim", claim.getText().toString());

            InboxPageTestRows.tap(claim);
            // the example game's reward listener shows what it was handed
            assertEquals("reward " + id + ": gem=50", game.status.getText().toString());
            assertEquals("1001", InboxRoutes.find(server, id).getJSONArray("claimed_by").getString(0));
            // The action view is looked up again after the claim, so the check reads the row as it
            // is now.
            claim = InboxPageTestRows.action(InboxPageTestRows.row(window, 0));
            assertEquals("Claimed", claim.getText().toString());
            // Disabled, so the same row cannot start a second claim.
            assertFalse(claim.isEnabled());
        } finally {
            InboxPageTestRows.close();
            server.stop();
        }
    }

    @Test
    public void claimingLoggedOutLeadsThroughTheLoginBackToTheInbox() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            LoginManager.logout();
            // Launches and opens the window without logging in. No reward is put here, so row 0 is
            // whatever the server's inbox starts with.
            ExampleStart.tap(ExampleStart.launch(server), "Community");
            Dialog window = ExampleStart.waitForWindow();
            InboxPageTestRows.tap(window.findViewById(999));
            InboxPageTestRows.tap(InboxPageTestRows.action(InboxPageTestRows.row(window, 0)));
            // The claim tap while logged out opens the login pages, and the helper logs in on them
            // as a person types.
            Player.logInOnTheLoginPages("alice", "secret1");
            assertEquals("1001", LoginManager.getLoginUser().userId);
            // The top page's text is the failure message, so a wrong page shows which one came up.
            assertTrue(String.valueOf(Player.top()), Player.top() instanceof InboxPage);
        } finally {
            InboxPageTestRows.close();
            server.stop();
        }
    }
}
