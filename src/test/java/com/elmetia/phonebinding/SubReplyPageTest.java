/*
 * Follows a reply notification from the Me tab into its thread. There the test posts an answer and
 * deletes it through the long-press menu and its confirm dialog, checking the server's answers
 * state along the way. Rows are found by their text and then climbed to the nearest clickable
 * ancestor, because the text views themselves do not take the taps.
 */
package com.elmetia.phonebinding;

import static com.elmetia.phonebinding.Player.findText;
import static com.elmetia.phonebinding.Player.tap;
import static com.elmetia.phonebinding.Player.tapMenu;
import static com.elmetia.phonebinding.Player.top;
import static com.elmetia.phonebinding.Player.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SubReplyPageTest {

    @Test
    public void aReplyNotificationOpensTheThreadWhereThePlayerAnswersAndDeletesTheAnswer() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            new Player(server).openMeTab("alice", "secret1");
            // The notification and thread texts come from the state the server starts with.
            tap(clickable(findText(top().getView(), "Reply notifications")));
            tap(clickable(findText(top().getView(), "Hi alice, welcome!")));
            assertTrue(top() instanceof SubReplyPage);
            assertNotNull(findText(top().getView(), "Hello everyone!"));

            tap(R.id.kt_sub_replay);
            type(R.id.kt_sub_replay_input, "Thanks bob!");
            tap(R.id.kt_sub_replay_publish);
            // The newest answer is the one just sent. sent holds the server's own object, so the
            // deleted flag is later read from it.
            JSONArray answers = server.state.getJSONArray("answers");
            JSONObject sent = answers.getJSONObject(answers.length() - 1);
            assertEquals("Thanks bob!", sent.getString("content"));
            android.widget.ListView list = (android.widget.ListView) Player.find(R.id.kt_profile_sub_reply_list_view);
            // A ListView only builds rows that are in view, so it is scrolled to the end before
            // the new answer is searched for.
            list.setSelection(list.getCount() - 1); // the player scrolls down to the answers
            Player.idle();
            View mine = clickable(findText(top().getView(), "alice: Thanks bob!"));

            Player.idle();
            // The long press opens the popup menu that tapMenu reads. OK is found in the latest
            // dialog's decor view, because the dialog is not a page on the overlay stack.
            mine.performLongClick();
            Player.idle();
            tapMenu("Delete");
            tap(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK"));
            // Deleting marks the answer with deleted = 1 in the server list rather than removing
            // it, and the row leaves the thread view.
            assertEquals(1, sent.getInt("deleted"));
            assertNull(findText(top().getView(), "alice: Thanks bob!"));
        } finally {
            Player.close();
            server.stop();
        }
    }

    /**
     * Climbs parents until one is clickable. If no ancestor is clickable, it fails with an
     * exception once it leaves the view tree.
     */
    private static View clickable(View view) {
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }
}
