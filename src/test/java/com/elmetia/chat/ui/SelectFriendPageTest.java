/*
 * Logs alice in through ChatRun, opens the chat tab, and uses its action button to reach
 * SelectFriendPage. The friend list is then filtered by the search field: "x" hides bob and "bo"
 * shows him. Tapping bob must open a ChatController whose title bar shows his nickname. The run is
 * closed in finally.
 */
package com.elmetia.chat.ui;

import static com.elmetia.chat.ui.ChatRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectFriendPageTest {

    @Test
    public void aliceFindsBobAmongHerFriendsByNicknameAndStartsAChat() throws Exception {
        StandInServer server = ChatRun.friends();
        ChatRun run = new ChatRun(server);
        try {
            run.open();
            run.login("alice", "secret1");
            run.chatTab();
            tap(find(R.id.kt_action));
            assertTrue(top() instanceof SelectFriendPage);

            // The view with id 516 is tapped before the search field is typed into.
            tap(find(516));
            type(R.id.lanvotec_simpletitlebar_search, "x");
            row(R.id.lanvotec_friends_listview, 0);
            // No friend name contains "x", so bob's row is filtered out; "bo" below is part of his
            // nickname and brings him back.
            assertNull(withText(find(R.id.lanvotec_friends_listview), "bob"));
            type(R.id.lanvotec_simpletitlebar_search, "bo");
            row(R.id.lanvotec_friends_listview, 0);
            assertNotNull(withText(find(R.id.lanvotec_friends_listview), "bob"));

            tapText(find(R.id.lanvotec_friends_listview), "bob");
            assertTrue(top() instanceof ChatController);
            assertEquals("bob", text(top().getView(), R.id.lanvotec_simpletitlebar_title));
        } finally {
            run.close();
        }
    }
}
