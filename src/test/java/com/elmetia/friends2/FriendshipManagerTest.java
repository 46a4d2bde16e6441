/*
 * Calls FriendshipManager and AddFriendsManager directly, the way a game would, instead of going
 * through the friends tabs. Each test seeds server.state before launch, logs in by polling the
 * looper, and then checks both the callback results and what the server recorded or was asked for.
 * The cleanup in each finally block dismisses the window and stops the server, but it does not log
 * out.
 */
package com.elmetia.friends2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elmetia.example.ExampleStart;
import com.elmetia.login.LoginManager;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.open.KTError;
import com.elmetia.open.KTFriendship;
import com.elmetia.open.KTUser;
import com.elmetia.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FriendshipManagerTest {

    /** The game reads the player's friends and asks two players to be friends (one already is). */
    @Test
    public void theGameGetsFriendsAndAddsFriends() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            // Seeded before launch so the first requests already see carol (1003) and the existing
            // friendship 1001 to 1002.
            server.state.getJSONArray("users").put(new JSONObject().put("user_id", "1003").put("nickname", "carol"));
            server.state.getJSONArray("friendships").put(new JSONObject().put("user_id", "1001").put("friend_id", "1002"));
            // The same resets that FriendsSteps.start makes, apart from closing a window and the
            // tap-clock reset, which these tests do not need.
            LoginManager.logout();
            KTBaseInfo.sdkReady = false;
            ExampleStart.launch(server);
            LoginManager.loginWithUsername("alice", "secret1", null);
            for (int i = 0; i < 300 && !LoginManager.isLoggedIn(); i++) {
                ExampleStart.idle();
            }

            // One-element arrays let the anonymous listeners store a result. null means the
            // listener has not been called yet, which the wait loop below relies on.
            final Object[] friends = new Object[1];
            FriendshipManager.getFriends(new KTFriendship.OnGetFriendsListener() {
                @Override
                public void onGetFriendsResult(boolean success, ArrayList<KTUser> list, int count, KTError error) {
                    // On success this keeps the first friend's nickname and the total count. On
                    // failure the error's description becomes the value, so the assertion message
                    // shows what went wrong.
                    friends[0] = success ? list.get(0).getNickname() + " " + count : error.description;
                }
            });
            final Object[] added = new Object[1];
            // 1002 is already alice's friend and 1003 is not. The expected successCount of 1 and
            // the single request checked below show that only the new player was asked.
            FriendshipManager.addFriends(new ArrayList<String>(Arrays.asList("1002", "1003")), new KTFriendship.OnAddFriendsListener() {
                @Override
                public void onAddFriendResult(boolean success, int successCount, KTError error) {
                    added[0] = success + " " + successCount;
                }
            });
            // Both calls are issued before any idling, so their requests run side by side. The
            // loop stops as soon as both listeners have reported, or after 300 rounds.
            for (int i = 0; i < 300 && (friends[0] == null || added[0] == null); i++) {
                ExampleStart.idle();
            }
            assertEquals("bob 1", friends[0]);
            assertEquals("true 1", added[0]);
            JSONObject request = server.state.getJSONArray("friend_requests").getJSONObject(0);
            // The request goes from alice (1001) to carol (1003), which shows the existing friend
            // 1002 was skipped.
            assertTrue(request.getString("user_id").equals("1001") && request.getString("target_user_id").equals("1003"));
        } finally {
            com.elmetia.open.ElmeTia.dismiss();
            for (int i = 0; i < 100 && com.elmetia.open.ElmeTia.isShowing(); i++) {
                ExampleStart.idle();
            }
            server.stop();
        }
    }

    /** A game opens the add-friends page on its own; it suggests the players who are not friends yet. */
    @Test
    public void showAddFriendsOpensTheSuggestions() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            LoginManager.logout();
            KTBaseInfo.sdkReady = false;
            ExampleStart.launch(server);
            LoginManager.loginWithUsername("bob", "secret2", null);
            for (int i = 0; i < 300 && !LoginManager.isLoggedIn(); i++) {
                ExampleStart.idle();
            }
            // Opens the window without any Community tap, so waitForWindow is what makes sure it
            // is showing before the page is read.
            AddFriendsManager.showAddFriends();
            ExampleStart.waitForWindow();
            for (int i = 0; i < 100; i++) {
                ExampleStart.idle();
            }
            com.elmetia.widget.KTContainer page = com.elmetia.core.ui.OverlayController.getPage().getTopPage();
            assertTrue(page instanceof com.elmetia.friends.AddFriendsPage);
            android.widget.ListView players = (android.widget.ListView) page.getView().findViewById(com.elmetia.sdk.R.id.lanvotec_players_listview);
            // every other player is suggested to bob, who has no friends yet
            assertEquals(server.state.getJSONArray("users").length() - 1,
                    players.getAdapter().getCount() - players.getFooterViewsCount());
            // The suggestions are fetched with a count of 20.
            assertEquals("20", server.lastCall("friendlist/user/specify").param("count"));
        } finally {
            com.elmetia.open.ElmeTia.dismiss();
            for (int i = 0; i < 100 && com.elmetia.open.ElmeTia.isShowing(); i++) {
                ExampleStart.idle();
            }
            server.stop();
        }
    }
}
