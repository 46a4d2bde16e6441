/*
 * Checks what the chat tab shows around login. While logged out it shows a login page, and once
 * the chat login reaches the server it shows the splash page. When the server's base info lacks a
 * chat app key, it shows an unavailable page and a failure toast. Both tests use a fresh server
 * with no friendships.
 */
package com.elmetia.chat.ui;

import static com.elmetia.chat.ui.ChatRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatEntryPageTest {

    @Test
    public void loggedOutTheChatTabAsksToLogInAndAfterLoginShowsTheChat() throws Exception {
        StandInServer server = new StandInServer().start();
        ChatRun run = new ChatRun(server);
        try {
            run.open();
            assertTrue(run.chatTab() instanceof ChatLoginPage);
            run.login("alice", "secret1");
            // The splash page appears only after the chat login finishes, so the test waits for it
            // before asserting.
            waitFor(() -> top() instanceof ChatSplashPage);

            assertTrue(top() instanceof ChatSplashPage);
            // The server must have seen the chat login for user 1001, the id the device gives
            // alice.
            assertEquals("1001", server.lastCall("chat/user/login").param("user_id"));
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.kt_new_chat),
                    text(top().getView(), R.id.kt_action));
        } finally {
            run.close();
        }
    }

    @Test
    public void whenChatCannotBeUsedTheTabSaysSoAndTellsOfAFailedChatLogin() throws Exception {
        StandInServer server = new StandInServer().start();
        // Removing chat_app_key from the server's base info is what makes chat unusable in this
        // test.
        server.state.getJSONObject("baseinfo").remove("chat_app_key");
        ChatRun run = new ChatRun(server);
        try {
            run.open();
            run.login("alice", "secret1");
            assertTrue(run.chatTab() instanceof ChatUnavailablePage);

            // Logging out and in again repeats the chat login, so its failure shows up as the
            // update-failed toast.
            ChatRun.logout();
            run.login("alice", "secret1");
            assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.kt_update_failed)));
        } finally {
            run.close();
        }
    }
}
