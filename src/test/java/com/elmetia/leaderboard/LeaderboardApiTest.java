/*
 * Logs user 1001 in, submits a score of 1000 to board "1", then reads that board five ways: the
 * global board by cursor, its "last" variant, a game page, the friends board and a friends page.
 * Every listener appends its page to one shared list, and waitFor idles until the list reaches the
 * expected size. Because of that, the reads must run one at a time in this order for pages.get(n)
 * to be the nth read. Each page is compared as "nickname score rank" text.
 */
package com.elmetia.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elmetia.example.ExampleStart;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTLeaderboard;
import com.elmetia.open.KTLeaderboardPaginator;
import com.elmetia.open.KTUser;
import com.elmetia.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardApiTest {

    /**
     * The pages field is shared by all callbacks. Index order equals call order only because each
     * read waits before the next one starts.
     */
    private final List<KTLeaderboardPaginator> pages = new ArrayList<KTLeaderboardPaginator>();

    @Test
    public void aSubmittedScoreShowsOnTheBoardsInItsRank() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            // Logging out first means the score is not submitted by a user kept from an earlier
            // test.
            LoginManager.logout();
            // alice and bob are friends
            server.state.getJSONArray("friendships").put(new JSONObject().put("user_id", "1001").put("friend_id", "1002"));
            ExampleStart.launch(server);
            LoginManager.loginWithUsername("alice", "secret1", null);
            for (int i = 0; i < 200 && !LoginManager.isLoggedIn(); i++) {
                ExampleStart.idle();
            }
            final boolean[] submitted = new boolean[1];
            LeaderboardApi.reportScore("1", 1000, "level 8",
                    (ok, board, score, tag, error) -> submitted[0] = ok);
            for (int i = 0; i < 200 && !submitted[0]; i++) {
                ExampleStart.idle();
            }
            KTLeaderboard.OnGetLeaderboardListener global = (ok, board, page, error) -> pages.add(page);
            LeaderboardApi.getLeaderboard("1", 0, 10, global);
            waitFor(1);
            LeaderboardApi.getLeaderboardLast("1", 0, 10, global);
            waitFor(2);
            // Page 1 with size 2 skips the first two rows, so only ranks 3 and 4 come back.
            LeaderboardApi.getGameLeaderboard("1", 1, 2, (ok, board, page, error) -> pages.add(page));
            waitFor(3);
            KTLeaderboard.OnGetFriendsLeaderboardListener friends = (ok, board, page, error) -> pages.add(page);
            LeaderboardApi.getFriendsLeaderboard("1", 0, 10, friends);
            waitFor(4);
            // With size 1, only the top friend is returned, and the next cursor "1" points at the
            // row after it.
            LeaderboardApi.getFriendsLeaderboardPage("1", 0, 1, friends);
            waitFor(5);
            assertTrue(submitted[0]);
            // The friends list request must carry the logged-in user's id.
            assertEquals("1001", server.lastCall("leaderboard/users/list").param("user_id"));

            // the global board, by cursor and by its "last" variant: carol 1200, alice 1000, bob 900, dave 500
            for (int p = 0; p < 2; p++) {
                assertEquals("carol 1200 1, alice 1000 2, bob 900 3, dave 500 4", rows(pages.get(p)));
                assertEquals(2, pages.get(p).getMyRank());
            }
            assertEquals("bob 900 3, dave 500 4", rows(pages.get(2)));
            // alice's friends board: alice and bob, by cursor and by page
            assertEquals("alice 1000 1, bob 900 2", rows(pages.get(3)));
            assertEquals("alice 1000 1", rows(pages.get(4)));
            assertEquals("1", pages.get(4).getNextCursor());
        } finally {
            server.stop();
        }
    }

    private void waitFor(int count) {
        // The wait gives up after 200 rounds. A callback that never came leaves the list short,
        // and the later pages.get fails with IndexOutOfBoundsException.
        for (int i = 0; i < 200 && pages.size() < count; i++) {
            ExampleStart.idle();
        }
    }

    /**
     * Users are joined with ", ". Two users give "x 1000 1, y 900 2", and an empty page gives "".
     */
    private static String rows(KTLeaderboardPaginator page) {
        StringBuilder text = new StringBuilder();
        for (KTUser user : page.getUsers()) {
            text.append(text.length() > 0 ? ", " : "").append(user.getNickname()).append(' ')
                    .append(user.getScore()).append(' ').append(user.getRank());
        }
        return text.toString();
    }
}
