/*
 * Tests FriendsListPage against StandInServer state. The first test checks the request badge: it
 * counts requests against a count saved by Tools.setRequestCount, and it is replaced by the plain
 * entry once the requests page has been visited. The second test removes bob from his
 * UserProfilePage through the title bar popup and a confirm dialog, then checks that the server's
 * friendships are empty and that the list no longer shows him after going back.
 */
package com.elmetia.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.elmetia.example.ExampleGameActivity;
import com.elmetia.phonebinding.UserProfilePage;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;
import com.elmetia.tools.Tools;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.KTContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FriendsListPageTest {

    /**
     * The badge counts the requests that came since the count last saved (3 now, 1 saved: "2",
     * with 2 avatars); once the requests were seen it goes, leaving the plain entry.
     */
    @Test
    public void theBadgeCountsRequestsNewSinceTheLastVisit() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            FriendsSteps.addUser(server, "1003", "carol");
            FriendsSteps.addUser(server, "1014", "dave");
            FriendsSteps.befriend(server, "1002", "1003");
            // Two requests to bob exist before the game starts.
            FriendsSteps.request(server, "1", "1001", "1002");
            FriendsSteps.request(server, "2", "1014", "1002");
            ExampleGameActivity game = FriendsSteps.start(server);
            FriendsSteps.login("bob", "secret2");
            // A third request arrives after login, from carol, who is already bob's friend; it
            // still counts, making 3.
            FriendsSteps.request(server, "3", "1003", "1002");
            // Setting the saved count to 1 just before the tab opens gives a badge of 3 minus 1,
            // that is "2".
            Tools.setRequestCount(RuntimeEnvironment.getApplication(), 1);
            KTContainer page = FriendsSteps.openFriendsTab(game);
            assertEquals("2", FriendsSteps.text(page, R.id.lanvotec_tabindicator_new_msg));
            // The avatar strip holds as many entries as the badge counts, 2 and not all 3.
            assertEquals(2, ((HorizontalListView) FriendsSteps.find(page, R.id.lanvotec_friendrequest_listview)).getAdapter().getCount());

            // Opening the requests page and coming back with the left title button marks the
            // requests as seen.
            FriendsSteps.tap(FriendsSteps.find(page, R.id.lanvotec_friendspage_friends_request_layout));
            FriendsSteps.tap(FriendsSteps.find(FriendsSteps.top(), R.id.lanvotec_simpletitlebar_left));
            assertEquals(page, FriendsSteps.top());
            // Once seen, the request layout with badge and avatars is hidden and the plain request
            // entry shows in its place.
            assertEquals(View.GONE, FriendsSteps.find(page, R.id.lanvotec_friendspage_friends_request_layout).getVisibility());
            assertEquals(View.VISIBLE, FriendsSteps.find(page, R.id.lanvotec_friendspage_friends_request_view).getVisibility());
        } finally {
            FriendsSteps.finish(server);
        }
    }

    /** A friend removed from their profile page leaves the list. */
    @Test
    public void aFriendRemovedOnTheirProfileLeavesTheList() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            FriendsSteps.befriend(server, "1001", "1002");
            ExampleGameActivity game = FriendsSteps.start(server);
            FriendsSteps.login("alice", "secret1");
            KTContainer page = FriendsSteps.openFriendsTab(game);
            ListView friends = (ListView) FriendsSteps.find(page, R.id.lanvotec_friends_listview);
            assertEquals("bob |", FriendsSteps.rows(friends));
            // Tapping the only row opens the profile page of bob.
            FriendsSteps.tap(friends.getChildAt(0));
            KTContainer profile = FriendsSteps.top();
            assertTrue(profile instanceof UserProfilePage);

            // The title bar button opens a popup with "Remove friend", and the removal is
            // confirmed with OK in a dialog.
            FriendsSteps.tap(FriendsSteps.titleButton(profile));
            assertTrue(FriendsSteps.tapText(org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Remove friend"));
            assertTrue(FriendsSteps.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK"));
            assertNotNull(server.lastCall("friendlist/friendships/remove"));
            // An empty friendships array on the server shows the removal reached it.
            assertEquals(0, server.state.getJSONArray("friendships").length());
            FriendsSteps.tap(FriendsSteps.find(profile, R.id.lanvotec_simpletitlebar_left));
            assertEquals(page, FriendsSteps.top());
            // Removing the "Add some friends now" row's text lets an empty list and a list holding
            // only that prompt both pass.
            assertEquals("", FriendsSteps.rows(friends).replace("Add some friends now |", ""));
        } finally {
            FriendsSteps.finish(server);
        }
    }
}
