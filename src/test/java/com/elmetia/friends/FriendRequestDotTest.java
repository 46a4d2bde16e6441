/*
 * Stores request "1" from account 1002 to 1001 on the server before alice logs in. Opening the
 * Community window must then light the new-message dot on the fourth tab indicator, the friends
 * tab, without that tab being visited. Tapping the tab must land on FriendsListPage.
 * FriendsSteps.finish stops everything in finally.
 */
package com.elmetia.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.elmetia.example.ExampleGameActivity;
import com.elmetia.example.ExampleStart;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendRequestDotTest {

    @Test
    public void aPendingFriendRequestPutsTheDotOnTheFriendsTabFromTheStart() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            ExampleGameActivity game = FriendsSteps.start(server);
            FriendsSteps.request(server, "1", "1002", "1001");
            FriendsSteps.login("alice", "secret1");
            ExampleStart.tap(game, "Community");
            Dialog window = ExampleStart.waitForWindow();
            // Child 3 of the indicator strip is the friends tab, the same index that tapTab opens
            // below.
            View friendsDot = ((ViewGroup) window.findViewById(R.id.lanvotec_tabpage_indicator_parentview))
                    .getChildAt(3).findViewById(R.id.kt_newmsg);
            // The dot is set asynchronously, so the test idles up to 100 rounds until it shows.
            for (int i = 0; i < 100 && friendsDot.getVisibility() != View.VISIBLE; i++) {
                ExampleStart.idle();
            }
            assertEquals(View.VISIBLE, friendsDot.getVisibility());

            // the tab opens on the friends list with the request
            ExampleStart.tapTab(window, 3);
            FriendsSteps.settle();
            assertTrue(FriendsSteps.top() instanceof FriendsListPage);
        } finally {
            FriendsSteps.finish(server);
        }
    }
}
