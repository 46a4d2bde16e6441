/*
 * Logs in as alice, opens the inbox from the community window, and deletes one message through its
 * row's long-press menu and then all of them through the title bar's Clear option. After each step
 * it checks the request parameters sent, what is left in server.state, and the rows the list
 * shows. The finally block closes the window and logs out, because login state outlives the test.
 */
package com.elmetia.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.example.ExampleGameActivity;
import com.elmetia.example.ExampleStart;
import com.elmetia.login.LoginManager;
import com.elmetia.phonebinding.Player;
import com.elmetia.sdk.R;
import com.elmetia.standin.InboxRoutes;
import com.elmetia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InboxDeleteTest {

    /** Alice deletes one message from its row's menu, then clears the inbox from the title bar. */
    @Test
    public void deleteOneMessageThenClearAll() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            LoginManager.logout();
            ExampleGameActivity game = ExampleStart.launch(server);
            LoginManager.loginWithUsername("alice", "secret1", null);
            // Waits up to 100 idle rounds for the login before the window is opened.
            for (int i = 0; i < 100 && !LoginManager.isLoggedIn(); i++) {
                ExampleStart.idle();
            }
            ExampleStart.tap(game, "Community");
            Dialog window = ExampleStart.waitForWindow();
            // Tapping view 999 opens the inbox; InboxPageTest checks that an InboxPage is on top
            // after the same tap.
            InboxPageTestRows.tap(window.findViewById(999));
            assertEquals("Read the guide", InboxPageTestRows.title(InboxPageTestRows.row(window, 1)));

            // The long press opens the row's menu, and the idle lets the menu show before the
            // Delete item is tapped.
            InboxPageTestRows.row(window, 1).performLongClick();
            ExampleStart.idle();
            Player.tapMenu("Delete");
            // The message in row 1 has id 5, and it is gone from the server's inbox afterwards.
            assertEquals("5", server.lastCall("game/msgbox/delete").param("msg_id"));
            assertNull(InboxRoutes.find(server, "5"));
            // Row 1 now shows the next message, so the list refreshed after the delete.
            assertEquals("Best of the month", InboxPageTestRows.title(InboxPageTestRows.row(window, 1)));

            View titleButtons = OverlayController.getPage().getTopPage().getView().findViewById(R.id.lanvotec_title_addbutton);
            InboxPageTestRows.tap(((ViewGroup) titleButtons).getChildAt(0));
            // The Clear option is in the most recent dialog, which Robolectric's ShadowDialog
            // hands back.
            View clear = Player.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Clear");
            // Climbs from the text to its first clickable ancestor, the view that takes the tap.
            while (!clear.isClickable()) {
                clear = (View) clear.getParent();
            }
            InboxPageTestRows.tap(clear);
            // Both the server's message array and the list's adapter must be empty after clearing.
            assertEquals(0, server.state.getJSONObject("inbox").getJSONArray("messages").length());
            assertEquals(0, ItemAdapter.from((ListView) window.findViewById(R.id.lanvotec_msgbox_listview)).getCount());
        } finally {
            InboxPageTestRows.close();
            LoginManager.logout();
            server.stop();
        }
    }
}
