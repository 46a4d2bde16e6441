/*
 * Prepares carol as bob's friend, request 7 from alice to bob and request 8 from carol to alice;
 * after bob logs in, dave and request 9 from dave to bob are added. Bob's request page lists dave
 * and then alice, and carol's request to alice is not shown. Deleting alice's row from its
 * long-click popup must deny request_id 7. Deny all from the title bar and a confirm dialog must
 * call denyall, leave only carol's request on the server and close the page.
 */
package com.elmetia.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.elmetia.example.ExampleGameActivity;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;
import com.elmetia.widget.KTContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FriendRequestsPageTest {

    /** Bob deletes one request from its row's menu, then denies the rest from the title bar. */
    @Test
    public void deleteOneThenDenyAll() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            FriendsSteps.addUser(server, "1003", "carol");
            FriendsSteps.befriend(server, "1002", "1003");
            FriendsSteps.request(server, "7", "1001", "1002");
            FriendsSteps.request(server, "8", "1003", "1001");
            ExampleGameActivity game = FriendsSteps.start(server);
            FriendsSteps.login("bob", "secret2");
            // Dave and his request are added after login, yet must still appear when the page is
            // opened.
            FriendsSteps.addUser(server, "1014", "dave");
            FriendsSteps.request(server, "9", "1014", "1002");
            KTContainer list = FriendsSteps.openFriendsTab(game);
            FriendsSteps.tap(FriendsSteps.find(list, R.id.lanvotec_friendspage_friends_request_layout));
            KTContainer page = FriendsSteps.top();
            assertTrue(page instanceof FriendRequestsPage);
            ListView rows = (ListView) FriendsSteps.find(page, R.id.lanvotec_friendrequest_listview);
            assertEquals("dave wants to be your friend Accept |alice wants to be your friend Accept |",
                    FriendsSteps.rows(rows));

            // Row 1 is alice's request, which is why the deny call below carries request_id 7.
            rows.getChildAt(1).performLongClick();
            FriendsSteps.settle();
            assertTrue(FriendsSteps.tapText(org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Delete"));
            assertEquals("7", server.lastCall("friendlist/friendships/deny").param("request_id"));
            assertEquals("dave wants to be your friend Accept |", FriendsSteps.rows(rows));

            FriendsSteps.tap(FriendsSteps.titleButton(page));
            // Deny all asks for confirmation in a dialog; its Delete button makes the server call.
            assertTrue(FriendsSteps.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete"));
            assertNotNull(server.lastCall("friendlist/friendships/denyall"));
            assertEquals(1, server.state.getJSONArray("friend_requests").length()); // carol's, to alice
            assertFalse(FriendsSteps.top() instanceof FriendRequestsPage);
        } finally {
            FriendsSteps.finish(server);
        }
    }
}
