/*
 * Checks that claiming an inbox reward without a bound email first sends the player to bind one,
 * and that the claim goes through after that. The reward is put into the inbox before the game
 * starts. The test then logs carol in, opens the community window, and taps the inbox and the
 * first row's action through InboxPageTestRows. No reward request is made until the email is
 * bound, and the final status text shows what the game's listener received.
 */
package com.elmetia.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.elmetia.example.ExampleGameActivity;
import com.elmetia.example.ExampleStart;
import com.elmetia.inbox.InboxPageTestRows;
import com.elmetia.login.LoginManager;
import com.elmetia.phonebinding.EmailBindSuccessPage;
import com.elmetia.phonebinding.Player;
import com.elmetia.phonebinding.UserInfoEditPage;
import com.elmetia.sdk.R;
import com.elmetia.standin.InboxRoutes;
import com.elmetia.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardBindingTest {

    /** Carol has no email: claiming asks her to bind one first, then the reward is claimed. */
    @Test
    public void aPlayerWithoutAnEmailBindsOneAndThenGetsTheReward() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            // Starts logged out so the window opens with the login made below.
            LoginManager.logout();
            String id = InboxRoutes.put(server, new JSONObject().put("type", "reward").put("title", "Level 10 prize")
                    .put("content", "50 gems").put("create_time", 1700001000).put("alert_level", 2)
                    .put("rewards", new JSONArray().put(new JSONObject().put("type_id", "gem").put("value", "50"))));
            ExampleGameActivity game = ExampleStart.launch(server);
            LoginManager.loginWithUsername("carol", "secret3", null);
            // Waits at most 100 idle rounds for the login to finish.
            for (int i = 0; i < 100 && !LoginManager.isLoggedIn(); i++) {
                ExampleStart.idle();
            }
            ExampleStart.tap(game, "Community");
            Dialog window = ExampleStart.waitForWindow();
            InboxPageTestRows.tap(window.findViewById(999));
            InboxPageTestRows.tap(InboxPageTestRows.action(InboxPageTestRows.row(window, 0)));
            assertTrue(Player.top() instanceof UserInfoEditPage);
            // No call to game/rewards/request has been made yet: the claim waits for the email.
            assertNull(server.lastCall("game/rewards/request"));

            Player.type(R.id.lanvotec_user_change_edit_one, "carol@example.com");
            InboxPageTestRows.tap(Player.find(R.id.lanvotec_confrim));
            assertTrue(Player.top() instanceof EmailBindSuccessPage);
            // Confirming on the success page completes the claim that was held back, and its
            // result reaches the game's status text.
            InboxPageTestRows.tap(Player.find(R.id.lanvotec_confrim));
            assertEquals("reward " + id + ": gem=50", game.status.getText().toString());
            // The server lists carol's id 1003 as the first claimer.
            assertEquals("1003", InboxRoutes.find(server, id).getJSONArray("claimed_by").getString(0));
        } finally {
            // Logs out explicitly because this login did not go through Player.
            InboxPageTestRows.close();
            LoginManager.logout();
            server.stop();
        }
    }
}
