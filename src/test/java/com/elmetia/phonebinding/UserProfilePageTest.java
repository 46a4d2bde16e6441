/*
 * Moves from alice's Me tab through her favorites and likes into bob's profile. It then checks
 * bob's friends list, removes the friendship and sends a new invite, reading each result from
 * server state. The friendship is added to state before login so that the profile opens with the
 * two already friends. row climbs from a title to its clickable row, and back leaves the top page
 * and lets the UI settle.
 */
package com.elmetia.phonebinding;

import static com.elmetia.phonebinding.Player.find;
import static com.elmetia.phonebinding.Player.findText;
import static com.elmetia.phonebinding.Player.tap;
import static com.elmetia.phonebinding.Player.tapMenu;
import static com.elmetia.phonebinding.Player.text;
import static com.elmetia.phonebinding.Player.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserProfilePageTest {

    @Test
    public void fromTheLikesReceivedAPlayerOpensAFriendsProfileSeesHisFriendsUnfriendsAndInvitesAgain() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            // alice and bob are friends (FriendRoutes' state; the friends tests start them as strangers)
            server.state.getJSONArray("friendships").put(new JSONObject().put("user_id", "1001").put("friend_id", "1002"));
            new Player(server).openMeTab("alice", "secret1");
            tap(row("Favorites"));
            assertTrue(top() instanceof FavoritedTopicsPage);
            assertNotNull(findText(top().getView(), "Boss guide"));
            back();

            tap(row("Likes"));
            assertTrue(top() instanceof UserLikesPage);
            // The name text sits deep inside a list item. Climbing until the view holds
            // kt_item_avatar gives the item whose avatar opens the profile.
            View bobRow = findText(top().getView(), "bob");
            while (bobRow.findViewById(R.id.kt_item_avatar) == null) {
                bobRow = (View) bobRow.getParent();
            }
            tap(bobRow.findViewById(R.id.kt_item_avatar));
            assertTrue(top() instanceof UserProfilePage);
            assertEquals("bob", text(R.id.kt_item_title));

            tap(row("Friends"));
            assertTrue(top() instanceof FriendsPage);
            assertNotNull(findText(top().getView(), "alice"));
            back();

            // The last child of the title bar's add-button group opens the menu that holds Remove
            // friend.
            ViewGroup buttons = (ViewGroup) ((BasePage) top()).getTitleBar().findViewById(R.id.lanvotec_title_addbutton);
            tap(buttons.getChildAt(buttons.getChildCount() - 1));
            tapMenu("Remove friend");
            tap(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK"));
            // Removing empties the only friendship, and the status button returns to the add
            // label.
            assertEquals(0, server.state.getJSONArray("friendships").length());
            assertEquals("Add as friend", text(R.id.lanvotec_profile_friend_status));

            tap(R.id.lanvotec_profile_friend_status);
            assertEquals("Invited", text(R.id.lanvotec_profile_friend_status));
            JSONObject request = server.state.getJSONArray("friend_requests").getJSONObject(0);
            // Joining both ids checks the direction of the request in one assertion: from 1001 to
            // 1002.
            assertEquals("1001 1002", request.getString("user_id") + " " + request.getString("target_user_id"));
        } finally {
            Player.close();
            server.stop();
        }
    }

    /**
     * Throws if the title is not shown, because findText then returns null.
     */
    private static View row(String title) {
        View row = findText(top().getView(), title);
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        return row;
    }

    /**
     * transitionToPage with null targets leaves the top page, and idle lets the previous page
     * return before the next lookup.
     */
    private static void back() {
        ((BasePage) top()).transitionToPage(top().getView().getContext(), null, null);
        Player.idle();
    }
}
