/*
 * Exercises the conversation page end to end against a local server: incoming and outgoing text,
 * the copy and delete menu, a failed send and its resend, the 500-character cut, voice recording
 * limits, and paged history. Each test builds its own server with alice and bob as friends, logs
 * alice in through ChatRun and opens her chat with bob. A Phone object posts as bob straight to
 * the server's chat routes, so the device sees his messages only through its own polling. Every
 * test closes its ChatRun in finally so the next starts with no login or window left over.
 */
package com.elmetia.chat.ui;

import static com.elmetia.chat.ui.ChatRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elmetia.phonebinding.UserProfilePage;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatControllerTest {

    @Test
    public void aliceChatsWithBob() throws Exception {
        StandInServer server = ChatRun.friends();
        ChatRun run = new ChatRun(server);
        try {
            run.open();
            Phone bob = new Phone(server, "1002", "bob");
            run.login("alice", "secret1");
            run.chatWith("bob");

            bob.send("1001", "hi alice");
            // Bob's message reaches the list only after the device polls, hence the wait rather
            // than an immediate check.
            waitFor(() -> rows(R.id.lanvotec_chat_listview) == 1);
            assertEquals("hi alice", text(row(R.id.lanvotec_chat_listview, 0), R.id.lanvotec_chat_other_msg_text));

            run.say("hello bob");
            // Row 1 is alice's own reply under bob's row 0. A long press on its bubble pops up the
            // message menu, and settle lets the popup appear before tapMenu looks for it.
            row(R.id.lanvotec_chat_listview, 1).findViewById(R.id.lanvotec_chat_me_msg_box_text).performLongClick();
            settle();
            tapMenu(R.string.kt_chat_copy);
            ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("hello bob", clipboard.getText().toString());
            row(R.id.lanvotec_chat_listview, 1).findViewById(R.id.lanvotec_chat_me_msg_box_text).performLongClick();
            settle();
            tapMenu(R.string.kt_chat_delete);
            // Deleting the reply leaves only bob's row, so the count falls from 2 to 1.
            assertEquals(1, rows(R.id.lanvotec_chat_listview));

            // Bob blocking alice makes her next send fail, which her row shows through its visible
            // retry view.
            bob.call("chat/block/add", "user_id", "1001");
            run.say("still there?");
            View failed = row(R.id.lanvotec_chat_listview, 1).findViewById(R.id.lanvotec_chat_me_msg_again);
            assertEquals(View.VISIBLE, failed.getVisibility());
            bob.call("chat/block/remove", "user_id", "1001");
            tap(failed);
            tapMenu(R.string.kt_chat_resend);
            assertEquals(View.GONE, row(R.id.lanvotec_chat_listview, 1).findViewById(R.id.lanvotec_chat_me_msg_again).getVisibility());
            // The last message bob's poll returns must be the resent one, showing the resend went
            // through after the unblock.
            org.json.JSONArray arrived = bob.call("chat/message/poll").getJSONObject("data").getJSONArray("messages");
            assertEquals("still there?", arrived.getJSONObject(arrived.length() - 1).getString("content"));

            tap(((ViewGroup) find(R.id.lanvotec_title_addbutton)).getChildAt(0));
            tapMenu(R.string.kt_chat_view_profile);
            assertTrue(top() instanceof UserProfilePage);
        } finally {
            run.close();
        }
    }

    @Test
    public void aTextIsCutTo500Characters() throws Exception {
        StandInServer server = ChatRun.friends();
        ChatRun run = new ChatRun(server);
        try {
            run.open();
            run.login("alice", "secret1");
            run.chatWith("bob");
            StringBuilder text = new StringBuilder();
            // Adding ten digits at a time, the loop stops at exactly 600 characters, 100 more than
            // the 500 the send is expected to keep.
            while (text.length() < 600) {
                text.append("0123456789");
            }
            run.say(text.toString());
            waitFor(() -> server.lastCall("chat/message/send") != null);
            assertEquals(text.substring(0, 500), server.lastCall("chat/message/send").param("content"));
        } finally {
            run.close();
        }
    }

    @Test
    public void aVoiceMessageLastsFromOneTo60Seconds() throws Exception {
        StandInServer server = ChatRun.friends();
        ChatRun run = new ChatRun(server);
        try {
            run.open();
            run.login("alice", "secret1");
            run.chatWith("bob");
            microphone();
            tap(find(R.id.lanvotec_chat_voice));
            holdVoiceButton(500);
            // The condition is never true, so this always waits the full 500 idle rounds, giving a
            // too-short recording every chance to be sent.
            waitFor(() -> false);
            assertEquals(0, sends(server).size());

            holdVoiceButton(1500);
            waitFor(() -> sends(server).size() == 1);
            long duration = Long.parseLong(sends(server).get(0).param("duration"));
            // A 1500 ms hold must report a duration of at least one second and below the 60000 ms
            // limit.
            assertTrue(duration >= 1000 && duration < 60000);

            // untilLongest makes the recorder report its maximum was reached, so the send carries
            // exactly that maximum, 60000, rather than the 1.5 s held.
            holdVoiceButton(1500, true);
            waitFor(() -> sends(server).size() == 2);
            assertEquals(60000, ChatRun.longest);
            assertEquals("60000", sends(server).get(1).param("duration"));
        } finally {
            run.close();
        }
    }

    @Test
    public void theHistoryComesIn20sAndPullingDownLoadsOlder() throws Exception {
        StandInServer server = ChatRun.friends();
        ChatRun run = new ChatRun(server);
        try {
            run.open();
            Phone bob = new Phone(server, "1002", "bob");
            // The 25 messages are queued before alice logs in, so they arrive as history rather
            // than live.
            for (int i = 1; i <= 25; i++) {
                bob.send("1001", "message " + i);
            }
            run.login("alice", "secret1");
            waitFor(() -> server.lastCall("chat/message/poll") != null);
            run.chatWith("bob");
            assertEquals(20, rows(R.id.lanvotec_chat_listview));
            // The first page holds the newest 20, messages 6 to 25. Pulling down loads the 5 older
            // ones, so message 1 becomes the first row.
            assertEquals("message 6", text(firstRow(), R.id.lanvotec_chat_other_msg_text));
            pullDown();
            assertEquals(25, rows(R.id.lanvotec_chat_listview));
            assertEquals("message 1", text(firstRow(), R.id.lanvotec_chat_other_msg_text));
        } finally {
            run.close();
        }
    }
}
