/*
 * Drives the chat screens through ChatRun's static helpers against a StandInServer built by
 * ChatRun.friends(). In the first test one account logs in, sends messages, logs out, and bob logs
 * in to check his conversation list, the conversation and voice playback. In the second test bob
 * presses back from his conversation list. Each test wraps the server in a ChatRun, opens it, and
 * closes it in finally, so a failed assertion still closes the run. Progress is checked by polling
 * with waitFor or waitAWhile, usually on the count of sends the server recorded or on the last
 * poll call.
 */
package com.elmetia.chat.ui;

import static com.elmetia.chat.ui.ChatRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elmetia.example.ExampleStart;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Native graphics mode decodes real bitmaps, which is what lets the pixel check on the album photo
 * see its actual colour.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ChatSessionsPageTest {

    /**
     * Casts the drawable of an incoming voice row's icon to AnimationDrawable and reports whether
     * it is running; a row without that icon, or with another drawable type, throws instead of
     * returning false.
     */
    private static boolean animating(View voiceRow) {
        return ((android.graphics.drawable.AnimationDrawable) ((android.widget.ImageView) voiceRow.findViewById(R.id.lanvotec_chat_other_msg_voice)).getDrawable()).isRunning();
    }

    /** alice sends bob text, a picture and a voice message; bob sees them in his list and the conversation. */
    @Test
    public void whatAliceSendsBobSeesWithAnUnreadCountThatClearsOnOpening() throws Exception {
        // The server's accounts alice/secret1 and bob/secret2 are the ones this test logs in with.
        StandInServer server = ChatRun.friends();
        ChatRun run = new ChatRun(server);
        try {
            run.open();
            run.login("alice", "secret1");
            run.chatWith("bob");
            // The emoji is appended to the typed text, so the first send is one message, "hello
            // bob" followed by the emoji, which is what row 0 shows bob later.
            type(R.id.lanvotec_chat_messagetext, "hello bob");
            tap(find(R.id.lanvotec_chat_expression));
            tapEmoji("\ud83d\ude00");
            tap(find(R.id.lanvotec_chat_sendbutton));
            // Returns the file path of the album's only picture; its bytes are compared with an
            // uploaded file further down.
            String picture = albumWithOnePicture();
            tap(find(R.id.lanvotec_chat_addbutton));
            tap(find(R.id.lanvotec_chat_album));
            // Checks the first album cell; the title bar's right button then confirms the choice
            // and sends it.
            tap(row(R.id.lanvotec_album_gv, 0).findViewById(R.id.lanvotec_album_check));
            tap(find(R.id.lanvotec_titlebar_btn_right));
            // the screenshot just taken: its preview closes by itself and it is sent
            tap(find(R.id.lanvotec_chat_addbutton));
            tap(find(R.id.lanvotec_chat_screenshot));
            // Three sends are expected by now: the text, the album picture and the screenshot.
            waitAWhile(() -> sends(server).size() == 3);
            // the album photo already in the conversation still shows after the screenshot's preview
            android.graphics.drawable.Drawable photo = ((android.widget.ImageView) row(R.id.lanvotec_chat_listview, 1).findViewById(R.id.lanvotec_chat_me_msg_imageview)).getDrawable();
            // The album picture is expected to be blue at pixel (5,5), so this shows that row 1
            // still holds that photo's bitmap.
            assertEquals(android.graphics.Color.BLUE, ((android.graphics.drawable.BitmapDrawable) photo).getBitmap().getPixel(5, 5));
            // Microphone setup must come before the voice button is held, or the 1500 ms hold has
            // nothing to record and the fourth send never comes.
            microphone();
            tap(find(R.id.lanvotec_chat_voice));
            holdVoiceButton(1500);
            waitFor(() -> sends(server).size() == 4);
            // The third recorded send must carry type "2", and its "file" part must be exactly the
            // album picture's bytes.
            assertEquals("2", sends(server).get(2).param("type"));
            org.junit.Assert.assertArrayEquals(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(picture)), sends(server).get(2).files.get("file"));

            ChatRun.logout();
            run.login("bob", "secret2");
            // Waiting for the first poll call means bob's conversations have been requested before
            // the list is read.
            waitFor(() -> server.lastCall("chat/message/poll") != null);
            assertTrue(run.chatTab() instanceof ChatSessionsPage);
            View alice = row(R.id.lanvotec_chat_list_listview, 0);
            assertEquals("alice", text(alice, R.id.lanvotec_chat_list_nickname));
            // The unread count of 4 equals the four sends made as alice.
            assertEquals("4", text(alice, R.id.lanvotec_chat_list_unread_count));
            ExampleStart.screenshot(run.window, "chat-bob-list");

            tap(alice);
            assertTrue(top() instanceof ChatController);
            ExampleStart.screenshot(run.window, "chat-bob-conversation");
            // Rows follow send order: 0 text, 1 and 2 the two pictures, 3 the voice message.
            View text = row(R.id.lanvotec_chat_listview, 0);
            assertEquals("hello bob\ud83d\ude00", text(text, R.id.lanvotec_chat_other_msg_text));
            assertEquals(View.VISIBLE, row(R.id.lanvotec_chat_listview, 1).findViewById(R.id.lanvotec_chat_other_msg_box_imagview).getVisibility());
            assertEquals(View.VISIBLE, row(R.id.lanvotec_chat_listview, 2).findViewById(R.id.lanvotec_chat_other_msg_box_imagview).getVisibility());
            assertEquals(View.VISIBLE, row(R.id.lanvotec_chat_listview, 3).findViewById(R.id.lanvotec_chat_other_msg_voice_layout).getVisibility());

            // bob plays the voice message: it plays from its file, is marked heard and stops at its end
            speaker(1500);
            // The chat message bound to row 3 supplies the file path and message id that the
            // playback checks compare against.
            com.elmetia.chat.KTChatMessage voice = message(R.id.lanvotec_chat_listview, 3);
            // The new-message dot must show before playback so that its disappearance can be
            // checked afterwards.
            assertEquals(View.VISIBLE, row(R.id.lanvotec_chat_listview, 3).findViewById(R.id.lanvotec_chat_other_msg_voice_new_msg).getVisibility());
            tap(row(R.id.lanvotec_chat_listview, 3).findViewById(R.id.lanvotec_chat_other_msg_voice_tag));
            waitFor(() -> playing() != null);
            // The player's data source must be the message's own media file.
            assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(voice.media.filePath), shadowOf(playing()).getDataSource());
            assertTrue(animating(row(R.id.lanvotec_chat_listview, 3)));
            // Being heard is recorded as the message id's presence in ChatCache's timestamp cache,
            // which also hides the dot.
            assertTrue(com.elmetia.chat.ChatCache.getTimestampCache().has(voice.messageId));
            assertEquals(View.GONE, row(R.id.lanvotec_chat_listview, 3).findViewById(R.id.lanvotec_chat_other_msg_voice_new_msg).getVisibility());
            // Once the player is gone, the icon animation must have stopped with it.
            waitAWhile(() -> playing() == null);
            assertFalse(animating(row(R.id.lanvotec_chat_listview, 3)));

            tap(find(R.id.lanvotec_simpletitlebar_left));
            alice = row(R.id.lanvotec_chat_list_listview, 0);
            // Opening the conversation cleared the unread count, so the badge is hidden when the
            // list is shown again.
            assertEquals(View.GONE, alice.findViewById(R.id.lanvotec_chat_list_unread_count).getVisibility());

            // The long click opens the row menu; settle lets it appear before its delete entry is
            // tapped.
            alice.performLongClick();
            settle();
            tapMenu(R.string.kt_chat_delete);
            // The list is empty because alice's conversation was the only one.
            assertNull(row(R.id.lanvotec_chat_list_listview, 0));
        } finally {
            run.close();
        }
    }

    /** Back from bob's conversation list leaves the chat, as from the first page of any tab. */
    @Test
    public void backFromTheListLeavesTheChat() throws Exception {
        StandInServer server = ChatRun.friends();
        ChatRun run = new ChatRun(server);
        try {
            run.open();
            // Queues a message from account 1001 to 1002 before bob logs in, so his list has an
            // entry when the chat tab is reached.
            new Phone(server, "1001", "alice").send("1002", "hi bob");
            run.login("bob", "secret2");
            waitFor(() -> server.lastCall("chat/message/poll") != null);
            assertTrue(run.chatTab() instanceof ChatSessionsPage);
            run.window.onBackPressed();
            // The back press closes the window asynchronously, so the test waits until ElmeTia
            // reports it is no longer showing.
            waitFor(() -> !com.elmetia.open.ElmeTia.isShowing());
            assertFalse(com.elmetia.open.ElmeTia.isShowing());
        } finally {
            run.close();
        }
    }
}
