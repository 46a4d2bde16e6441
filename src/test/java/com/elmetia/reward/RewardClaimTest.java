package com.elmetia.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.widget.TextView;

import com.elmetia.example.ExampleGameActivity;
import com.elmetia.example.ExampleStart;
import com.elmetia.inbox.InboxPageTestRows;
import com.elmetia.login.LoginManager;
import com.elmetia.open.ElmeTia;
import com.elmetia.standin.InboxRoutes;
import com.elmetia.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RewardClaimTest {

    @Test
    public void aRewardPutIntoTheInboxIsClaimedOnceAndReachesTheGamesRewardListener() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            LoginManager.logout();
            final ArrayList<ElmeTia.Reward> rewards = new ArrayList<ElmeTia.Reward>();
            ElmeTia.setOnDispatchRewardsListener(rewards::add);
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
            TextView claim = InboxPageTestRows.action(InboxPageTestRows.row(window, 0));
            assertEquals("Level 10 prize", InboxPageTestRows.title(InboxPageTestRows.row(window, 0)));
            assertEquals("Claim", claim.getText().toString());

            InboxPageTestRows.tap(claim);
            assertEquals(1, rewards.size());
            assertEquals(id, rewards.get(0).messageId);
            assertEquals("1001", rewards.get(0).ktUserId);
            assertEquals("gem", rewards.get(0).items.get(0).getTypeId());
            assertEquals("50", rewards.get(0).items.get(0).getValue());
            assertEquals("1001", InboxRoutes.find(server, id).getJSONArray("claimed_by").getString(0));
            claim = InboxPageTestRows.action(InboxPageTestRows.row(window, 0));
            assertEquals("Claimed", claim.getText().toString());
            assertFalse(claim.isEnabled());
        } finally {
            ElmeTia.setOnDispatchRewardsListener(null);
            InboxPageTestRows.close();
            server.stop();
        }
    }
}
