package com.elmetia.chat.ui;

import static com.elmetia.chat.ui.ChatRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elmetia.example.ExampleStart;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ChatSessionsPageTest {

    /** alice sends bob text, a picture and a voice message; bob sees them in his list and the conversation. */
    @Test
    public void whatAliceSendsBobSeesWithAnUnreadCountThatClearsOnOpening() throws Exception {
        StandInServer server = ChatRun.friends();
        ChatRun run = new ChatRun(server);
        try {
            run.open();
            run.login("alice", "secret1");
            run.chatWith("bob");
            run.say("hello bob");
            albumWithOnePicture();
            tap(find(R.id.lanvotec_chat_addbutton));
            tap(find(R.id.lanvotec_chat_album));
            tap(row(R.id.lanvotec_album_gv, 0).findViewById(R.id.lanvotec_album_check));
            tap(find(R.id.lanvotec_titlebar_btn_right));
            microphone();
            tap(find(R.id.lanvotec_chat_voice));
            holdVoiceButton(1500);
            waitFor(() -> server.received().stream().filter(c -> c.path.equals("chat/message/send")).count() == 3);

            ChatRun.logout();
            run.login("bob", "secret2");
            waitFor(() -> server.lastCall("chat/message/poll") != null);
            assertTrue(run.chatTab() instanceof ChatSessionsPage);
            View alice = row(R.id.lanvotec_chat_list_listview, 0);
            assertEquals("alice", text(alice, R.id.lanvotec_chat_list_nickname));
            assertEquals("3", text(alice, R.id.lanvotec_chat_list_unread_count));
            ExampleStart.screenshot(run.window, "chat-bob-list");

            tap(alice);
            assertTrue(top() instanceof ChatController);
            ExampleStart.screenshot(run.window, "chat-bob-conversation");
            View text = row(R.id.lanvotec_chat_listview, 0);
            assertEquals("hello bob", text(text, R.id.lanvotec_chat_other_msg_text));
            assertEquals(View.VISIBLE, row(R.id.lanvotec_chat_listview, 1).findViewById(R.id.lanvotec_chat_other_msg_box_imagview).getVisibility());
            assertEquals(View.VISIBLE, row(R.id.lanvotec_chat_listview, 2).findViewById(R.id.lanvotec_chat_other_msg_voice_layout).getVisibility());

            tap(find(R.id.lanvotec_simpletitlebar_left));
            alice = row(R.id.lanvotec_chat_list_listview, 0);
            assertEquals(View.GONE, alice.findViewById(R.id.lanvotec_chat_list_unread_count).getVisibility());

            alice.performLongClick();
            settle();
            tapMenu(R.string.kt_chat_delete);
            assertNull(row(R.id.lanvotec_chat_list_listview, 0));
        } finally {
            run.close();
        }
    }
}
