/*
 * Opens the community window as a logged-out player and follows the inbox from the unread badge to
 * the actions in its rows. Opening the inbox clears the hot tab's badge and sends one read call
 * for the messages. A download row reports a promotion, and a row with a click value passes that
 * value to the game, whose status text shows it, and then the window closes. Each effect is
 * checked both in the UI and through the parameters of the last call to the matching server route.
 */
package com.elmetia.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.elmetia.core.ConnectionCheck;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.example.ExampleGameActivity;
import com.elmetia.example.ExampleStart;
import com.elmetia.login.LoginManager;
import com.elmetia.open.ElmeTia;
import com.elmetia.sdk.R;
import com.elmetia.standin.InboxRoutes;
import com.elmetia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class InboxPageTest {

    @Test
    public void theInboxListsTheMessagesMarksThemReadAndHandsAClickValueToTheGame() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            LoginManager.logout();
            ConnectionCheck.setFlag(1, false);
            ExampleGameActivity game = ExampleStart.launch(server);
            ExampleStart.tap(game, "Community");
            Dialog window = ExampleStart.waitForWindow();
            // the start found unread messages: the hot tab and its inbox button carry the badge
            View hotTabBadge = ((ViewGroup) window.findViewById(R.id.lanvotec_tabpage_indicator_parentview))
                    .getChildAt(0).findViewById(R.id.kt_newmsg);
            assertEquals(View.VISIBLE, hotTabBadge.getVisibility());

            InboxPageTestRows.tap(window.findViewById(999));
            assertTrue(OverlayController.getPage().getTopPage() instanceof InboxPage);
            // The badge hides as soon as the inbox has opened.
            assertEquals(View.GONE, hotTabBadge.getVisibility());
            assertEquals("A gift for you", InboxPageTestRows.title(InboxPageTestRows.row(window, 0)));
            assertEquals("Welcome", InboxPageTestRows.title(InboxPageTestRows.row(window, 5)));
            // The read call lists ids 6 down to 2 in row order. Rows 3 and 4 below are messages 3
            // and 2, so the "Welcome" row, message 1, is not sent.
            assertEquals("6,5,4,3,2", server.lastCall("game/msgbox/read").param("msg_ids"));
            // The server marks message 6 with status "1" after the read call.
            assertEquals("1", InboxRoutes.find(server, "6").getString("status"));

            // a download link: the promotion is counted
            InboxPageTestRows.tap(InboxPageTestRows.action(InboxPageTestRows.row(window, 4)));
            assertEquals("2", server.lastCall("game/message/promotion").param("msg_id"));

            // a message with a click value: the game gets it and the window closes
            InboxPageTestRows.tap(InboxPageTestRows.action(InboxPageTestRows.row(window, 3)));
            assertEquals("message level-7", game.status.getText().toString());
            assertEquals("3", server.lastCall("game/msgbox/click").param("msg_id"));
            // The window closes after posted work has run, so the test idles up to 50 rounds
            // before checking that it is gone.
            for (int i = 0; i < 50 && ElmeTia.isShowing(); i++) {
                ExampleStart.idle();
            }
            assertFalse(ElmeTia.isShowing());
        } finally {
            InboxPageTestRows.close();
            server.stop();
        }
    }
}
