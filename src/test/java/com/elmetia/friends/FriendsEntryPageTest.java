/*
 * The friends tab shows a different page for each login state. Logged out, it shows
 * FriendsLoginPage with its slogan. After bob, who has alice as a friend, logs in, it shows
 * FriendsListPage with her row. After logging in from the tab's own login button as alice, who has
 * no friends, the page on top is FriendsWelcomePage.
 */
package com.elmetia.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.elmetia.example.ExampleGameActivity;
import com.elmetia.phonebinding.Player;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;
import com.elmetia.widget.KTContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendsEntryPageTest {

    /** Logged out the tab asks to log in; a player with friends gets the friends list at once. */
    @Test
    public void loginPageWhenLoggedOutElseTheFriendsList() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            FriendsSteps.befriend(server, "1001", "1002");
            ExampleGameActivity game = FriendsSteps.start(server);
            KTContainer page = FriendsSteps.openFriendsTab(game);
            assertTrue(page instanceof FriendsLoginPage);
            assertEquals("Log in to play with your friends", FriendsSteps.text(page, R.id.kt_login_slogan));
            // The window is closed before logging in, so the tab is opened again under the new
            // login state.
            FriendsSteps.closeWindow();

            FriendsSteps.login("bob", "secret2");
            page = FriendsSteps.openFriendsTab(game);
            assertTrue(page instanceof FriendsListPage);
            assertEquals("alice |", FriendsSteps.rows((ListView) FriendsSteps.find(page, R.id.lanvotec_friends_listview)));
        } finally {
            FriendsSteps.finish(server);
        }
    }

    /** Logging in from the tab's login page comes back to the friends page (alice has no friends). */
    @Test
    public void loggingInFromTheTabShowsTheFriendsPage() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            ExampleGameActivity game = FriendsSteps.start(server);
            FriendsSteps.tap(FriendsSteps.find(FriendsSteps.openFriendsTab(game), R.id.kt_action));
            // Completes the login pages that the tab's action button opened.
            Player.logInOnTheLoginPages("alice", "secret1");
            FriendsSteps.settle();
            // The message shows which page was on top if the check fails.
            assertTrue(String.valueOf(FriendsSteps.top()), FriendsSteps.top() instanceof FriendsWelcomePage);
        } finally {
            FriendsSteps.finish(server);
        }
    }
}
