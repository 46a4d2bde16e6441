/*
 * Drives a reply's answer thread from start to finish. From topic 2's reply list, it opens the
 * thread of reply 26, posts an answer and deletes it, checking the list rows and the server's
 * stored answers after each step. The finally block closes the community window and stops the
 * server even when an assertion fails.
 */
package com.elmetia.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubReplyPageTest {

    @Test
    public void aReplysThreadOpensTakesAnAnswerAndDeletesIt() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            TopicSteps s = new TopicSteps(server);
            s.openTopicsTab("alice", "secret1");
            s.openTopic("2");
            ListView replies = (ListView) s.find(R.id.lanvotec_topicrepley_listview);
            s.tap(s.row(replies, "26").findViewById(R.id.kt_reply_imageview));
            assertTrue(s.top() instanceof SubReplyPage);
            ListView answers = (ListView) s.find(R.id.kt_sub_reply_listview);
            assertNotNull(s.row(answers, "1"));

            ((EditText) s.find(R.id.kt_sub_replay_input)).setText("See you there");
            s.tap(s.find(R.id.kt_sub_replay_publish));
            // The new answer is looked up in the server's answers array by reply_answer_id 3, the
            // id this thread's next answer gets.
            assertEquals("See you there", s.stored("answers", "reply_answer_id", 3).getString("content"));
            assertNotNull(s.row(answers, "3"));

            s.row(answers, "3").performLongClick();
            // The looper is drained so the long press's popup menu is shown before pick reads the
            // latest popup window.
            s.idle();
            s.pick("Delete");
            s.confirm("OK");
            // Deletion keeps the stored row and sets deleted to 1, while the thread's list drops
            // the row.
            assertEquals(1, s.stored("answers", "reply_answer_id", 3).getInt("deleted"));
            assertNull(s.row(answers, "3"));
        } finally {
            new TopicSteps(server).close();
            server.stop();
        }
    }
}
