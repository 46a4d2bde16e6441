/*
 * Drives a whole blocking round trip under Robolectric. Bob, logged in on the device, blocks alice
 * from the chat's title menu. A second phone for alice then finds her sends refused, and nothing
 * reaches the device. The privacy page lists her, and bob unblocks her there. Every step relies on
 * ChatRun's static helpers acting on whatever page is on top, so each assumes the previous tap has
 * already moved the page stack. ChatRun.close runs in finally even when an assertion fails, so the
 * next test starts logged out with no window open.
 */
package com.elmetia.chat.ui;

import static com.elmetia.chat.ui.ChatRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.elmetia.example.ExampleStart;
import com.elmetia.phonebinding.ProfileSettingPage;
import com.elmetia.sdk.R;
import com.elmetia.standin.ChatRoutes;
import com.elmetia.standin.StandInServer;
import com.lanvotec.notification.NotificationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlockedUsersPageTest {

    @Test
    public void bobBlocksAliceFromTheChatSeesHerInHisBlockedPlayersAndUnblocksHer() throws Exception {
        StandInServer server = ChatRun.friends();
        ChatRun run = new ChatRun(server);
        try {
            run.open();
            Phone alice = new Phone(server, "1001", "alice");
            run.login("bob", "secret2");
            run.chatWith("alice");
            // The title bar's add button is a ViewGroup whose first child takes the tap that pops
            // up the conversation menu.
            tap(((ViewGroup) find(R.id.lanvotec_title_addbutton)).getChildAt(0));
            tapMenu(R.string.kt_block_chat);
            tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    RuntimeEnvironment.getApplication().getString(R.string.kt_confirm));
            // The title switching to the blocked-user pattern filled with alice's name is how the
            // page shows the block took effect.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.kt_pattern_blocked_user, "alice"),
                    text(top().getView(), R.id.lanvotec_simpletitlebar_title));

            final List<Object> arrived = new ArrayList<Object>();
            // Collects every receive-success notification from here on; with alice blocked the
            // list must stay empty.
            NotificationCenter.addObserver((o, n) -> arrived.add(n), "kt.chat.message.receive_success");
            assertEquals(ChatRoutes.BLOCKED, alice.send("1002", "are you there?").getInt("code"));
            // Waiting until the device has polled more than three times gives any message that got
            // through time to arrive before the emptiness check below.
            waitFor(() -> server.received().stream().filter(c -> c.path.equals("chat/message/poll")).count() > 3);
            assertTrue(arrived.isEmpty());

            tap(find(R.id.lanvotec_simpletitlebar_left));
            // With tab 4 selected, its title button opens the profile settings page, as the next
            // assertion checks.
            ExampleStart.tapTab(run.window, 4);
            tap(((ViewGroup) find(R.id.lanvotec_title_addbutton)).getChildAt(0));
            assertTrue(top() instanceof ProfileSettingPage);
            tap(find(R.id.lanvotec_profile_setting_privacy_linearlayout));
            assertTrue(top() instanceof BlockedUsersPage);
            // Row 0 of the blocked list must name alice, the only user blocked in this run.
            View row = row(R.id.lanvotec_chat_blocked_users_listview, 0);
            assertNotNull(withText(row, "alice"));

            tap(row.findViewById(R.id.lanvotec_chat_blocked_user_unblock));
            tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    RuntimeEnvironment.getApplication().getString(R.string.kt_confirm));
            assertEquals(View.VISIBLE, find(R.id.lanvotec_chat_no_blocked_users_layout).getVisibility());
            // Code 0 here, where the same send gave ChatRoutes.BLOCKED before, shows the server
            // honours the unblock.
            assertEquals(0, alice.send("1002", "hi again").getInt("code"));
            // leaving the page lets go of its rows
            android.widget.ListView list = (android.widget.ListView) find(R.id.lanvotec_chat_blocked_users_listview);
            tap(find(R.id.lanvotec_simpletitlebar_left));
            assertNull(list.getAdapter());
        } finally {
            run.close();
        }
    }
}
