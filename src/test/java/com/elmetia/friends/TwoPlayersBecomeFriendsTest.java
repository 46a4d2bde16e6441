/*
 * Plays a friendship between two players end to end on one StandInServer and one game activity,
 * which are reused across three logins. Each phase closes the window before the next login so that
 * the Friends tab is opened fresh for the new player. Every step checks both what the pages show,
 * read through FriendsSteps.rows and text, and what reached the server, read through
 * server.lastCall.
 */
package com.elmetia.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.elmetia.example.ExampleGameActivity;
import com.elmetia.leaderboard.LeaderboardApi;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;
import com.elmetia.widget.KTContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Two players on the stand-in: alice finds bob by name and sends him a friend request; bob sees it
 * with a badge on his friends list, accepts it, and both then have each other in their lists and on
 * the game's friends leaderboard.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoPlayersBecomeFriendsTest {

    @Test
    public void aliceAsksBobAcceptsAndBothListEachOther() throws Exception {
        // Started before the try, so the finally block always has a server to stop.
        StandInServer server = new StandInServer().start();
        try {
            ExampleGameActivity game = FriendsSteps.start(server);
            FriendsSteps.login("alice", "secret1");
            // the game's friends board: alice alone before the friendship
            LeaderboardApi.reportScore("1", 1000, "level 8", (ok, board, score, tag, error) -> { });
            FriendsSteps.settle();
            // The trailing space comes from friendsBoard's separator after each nickname.
            assertEquals("alice ", FriendsSteps.friendsBoard("1"));
            KTContainer page = FriendsSteps.openFriendsTab(game);
            // With no friends and no pending request, the tab opens on the welcome page; the
            // comment at bob's login below covers the other case.
            assertTrue(page instanceof FriendsWelcomePage);
            FriendsSteps.tap(FriendsSteps.find(page, R.id.lanvotec_friend_splashscreen_addfriend_text));
            page = FriendsSteps.top();
            assertTrue(page instanceof AddFriendsPage);

            FriendsSteps.tap(FriendsSteps.find(page, 516));
            EditText search = (EditText) FriendsSteps.find(page, R.id.lanvotec_simpletitlebar_search);
            search.setText("bo");
            // setText alone does not press the keyboard's search key, so the editor action is sent
            // by hand to run the search. The keyword check that follows confirms the request went
            // out.
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            FriendsSteps.settle();
            assertEquals("bo", server.lastCall("friendlist/user/search").param("keyword"));
            ListView players = (ListView) FriendsSteps.find(page, R.id.lanvotec_players_listview);
            // An exact match means exactly one laid-out row showed any text.
            assertEquals("bob |", FriendsSteps.rows(players));
            FriendsSteps.tap(players.getChildAt(0));
            FriendsSteps.tap(FriendsSteps.find(page, R.id.lanvotec_add_friends_action));
            // 1002 is the id that FriendshipManagerTest's seeded friendship links to bob.
            assertEquals("1002", server.lastCall("friendlist/friendships/request").param("target_user_id"));
            // The same row now also shows "Invited", so the list refreshed after the request
            // without a new search.
            assertEquals("bob Invited |", FriendsSteps.rows(players));
            FriendsSteps.closeWindow();

            FriendsSteps.login("bob", "secret2");
            // no friends yet, but a request waits (the tab's dot): the tab opens on the friends list
            page = FriendsSteps.openFriendsTab(game);
            assertTrue(page instanceof FriendsListPage);
            assertEquals(View.VISIBLE, FriendsSteps.find(page, R.id.lanvotec_friendspage_friends_request_layout).getVisibility());
            // The badge text is the count of waiting requests, here alice's single one.
            assertEquals("1", FriendsSteps.text(page, R.id.lanvotec_tabindicator_new_msg));
            FriendsSteps.tap(FriendsSteps.find(page, R.id.lanvotec_friendspage_friends_request_layout));
            KTContainer requests = FriendsSteps.top();
            ListView rows = (ListView) FriendsSteps.find(requests, R.id.lanvotec_friendrequest_listview);
            assertTrue(FriendsSteps.rows(rows).startsWith("alice "));
            // Accepting closes the request page and returns to the same FriendsListPage instance,
            // which the next line checks by equality.
            FriendsSteps.tap(rows.getChildAt(0).findViewById(R.id.lanvotec_friends_repuest_agree));
            assertEquals(page, FriendsSteps.top());
            ListView friends = (ListView) FriendsSteps.find(page, R.id.lanvotec_friends_listview);
            // The list already shows alice after the accept, without reopening the tab.
            assertEquals("alice |", FriendsSteps.rows(friends));
            FriendsSteps.closeWindow();

            FriendsSteps.login("alice", "secret1");
            page = FriendsSteps.openFriendsTab(game);
            assertTrue(page instanceof FriendsListPage);
            friends = (ListView) FriendsSteps.find(page, R.id.lanvotec_friends_listview);
            assertEquals("bob |", FriendsSteps.rows(friends));
            // and on the game's friends board each sees the other
            assertEquals("alice bob ", FriendsSteps.friendsBoard("1"));
            FriendsSteps.login("bob", "secret2");
            assertEquals("alice bob ", FriendsSteps.friendsBoard("1"));
        } finally {
            // Closes any window, logs out and stops the server even when an assertion failed.
            FriendsSteps.finish(server);
        }
    }
}
