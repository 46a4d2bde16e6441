/*
 * Tests posting a video topic through the editor. The first test picks the 20 s clip, fills the
 * title and content, records progress notifications and sends. It then checks the create call's
 * size parameters, the confirm call, progress ending at 100, the new topic in the server state and
 * its row under "All". The second test keeps the upload thread busy so the post waits in the
 * drafts queue; it checks the post's progress row there, cancels it, then resends it and lets it
 * finish. confirm reads the last confirm value the server received.
 */
package com.elmetia.video.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elmetia.core.ui.PageUtils;
import com.elmetia.example.ExampleStart;
import com.elmetia.qiniu.android.utils.AsyncRun;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class VideoUploadTest {

    @Test
    public void theChosenVideoIsUploadedWithProgressConfirmedAndBecomesAVideoTopicListedWithItsAuthorAndPlayCount() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            Dialog window = VideoSteps.startAtTheVideoTab(server);
            VideoSteps.choose(VideoSteps.openPicker(window), 0);
            View decor = window.getWindow().getDecorView();
            ((TextView) decor.findViewById(R.id.lanvotec_createtopic_title)).setText("My clip");
            ((TextView) decor.findViewById(R.id.lanvotec_createtopic_content)).setText("A short video");
            final List<Integer> progress = new ArrayList<Integer>();
            // Registered before the send tap so that every progress event is caught; each
            // Notification's arg1 is appended in order.
            NotificationCenter.addObserver((source, n) -> progress.add(((Notification) n).arg1),
                    "kt.createtopic.progress");
            VideoSteps.tap(VideoSteps.shown(decor, 1).get(0), 0);
            // Polls up to 500 idle steps until the server has received the confirm call that ends
            // the upload.
            for (int i = 0; i < 500 && server.lastCall("game/video/confirm") == null; i++) {
                ExampleStart.idle();
            }

            StandInServer.Call create = server.lastCall("game/video/create/qiniu");
            // The values follow the chosen clip: 20000 ms is sent as "20", length 600000 and width
            // 640 as put in by VideoSteps.
            assertEquals("20", create.param("duration"));
            assertEquals("600000", create.param("length"));
            assertEquals("640", create.param("width"));
            assertEquals("1", server.lastCall("game/video/confirm").param("confirm"));
            // More than one value shows that intermediate steps were reported, not just the end.
            assertTrue(progress.size() > 1);
            assertEquals(100, (int) progress.get(progress.size() - 1));
            JSONArray topics = server.state.getJSONArray("topics");
            JSONObject topic = topics.getJSONObject(topics.length() - 1); // the newest
            assertEquals("My clip", topic.getString("title"));
            assertEquals(2, topic.getInt("style"));
            assertEquals("confirmed", server.state.getJSONArray("videos").getJSONObject(0).getString("status"));

            // "All" lists it with its author and its play count
            VideoSteps.tap(VideoSteps.text(decor, "All"), 100);
            ListView all = (ListView) VideoSteps.shown(decor, R.id.lanvotec_topic_listview).get(0);
            // Finds the new topic's row by its topic_id; the title field shows the author's login
            // name, and the play number is "0" because nothing has played it.
            View row = PageUtils.findViewForItem(all, PageUtils.findListItem(all, topic.getString("topic_id")));
            assertEquals("alice", ((TextView) row.findViewById(R.id.kt_item_title)).getText().toString());
            assertEquals("0", ((TextView) row.findViewById(R.id.lanvotec_video_play_number)).getText().toString());
        } finally {
            VideoSteps.finish(server);
        }
    }

    @Test
    public void aVideoTopicOnItsWayShowsInTheDraftsQueueWithItsProgressAndACancelThatStopsTheUpload() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            Dialog window = VideoSteps.startAtTheVideoTab(server);
            VideoSteps.choose(VideoSteps.openPicker(window), 0);
            View decor = window.getWindow().getDecorView();
            ((TextView) decor.findViewById(R.id.lanvotec_createtopic_title)).setText("Slow clip");
            // Set up before the send tap, so the upload queues behind the waiting task instead of
            // running at once.
            CountDownLatch busy = busyUploadService();
            VideoSteps.tap(VideoSteps.shown(decor, 1).get(0), 100);
            View drafts = VideoSteps.openDrafts(window);
            // Exactly one progress row stands for the queued post.
            assertEquals(1, VideoSteps.shown(drafts, R.id.kt_progress).size());

            // its cancel stops the upload, which fails (-1); the post is a draft again
            VideoSteps.tap(VideoSteps.shown(drafts, R.id.kt_close).get(0), 0);
            // Released only after the cancel tap, so the upload runs after it has been cancelled;
            // the loop waits for confirm "-1".
            busy.countDown();
            for (int i = 0; i < 500 && !"-1".equals(confirm(server)); i++) {
                ExampleStart.idle();
            }
            assertEquals("-1", confirm(server));
            assertTrue(VideoSteps.shown(drafts, R.id.kt_progress).isEmpty());

            // sent again, its progress moves to 100 and its row leaves when it is posted
            busy = busyUploadService();
            VideoSteps.tap(VideoSteps.shown(drafts, R.id.kt_resend).get(0), 100);
            ProgressBar bar = (ProgressBar) VideoSteps.shown(drafts, R.id.kt_progress).get(0);
            assertEquals(0, bar.getProgress());
            busy.countDown();
            for (int i = 0; i < 500 && !"1".equals(confirm(server)); i++) {
                ExampleStart.idle();
            }
            // One more idle step lets posted UI work finish before the bar and the rows are
            // checked.
            ExampleStart.idle();
            // The bar reference is kept from before its row left, so it can still be read at 100.
            assertEquals(100, bar.getProgress());
            assertTrue(VideoSteps.shown(drafts, R.id.kt_progress).isEmpty());
            JSONArray topics = server.state.getJSONArray("topics");
            assertEquals("Slow clip", topics.getJSONObject(topics.length() - 1).getString("title"));
        } finally {
            VideoSteps.finish(server);
        }
    }

    /** The last upload's confirm (1 done, 0 cancelled, -1 failed), or null before any. */
    private static String confirm(StandInServer server) {
        StandInServer.Call call = server.lastCall("game/video/confirm");
        return call == null ? null : call.param("confirm");
    }

    /** Keeps the upload service's one thread busy until the latch opens: an upload waits for it. */
    private static CountDownLatch busyUploadService() {
        final CountDownLatch busy = new CountDownLatch(1);
        // A single countDown releases the task; until then it holds the thread the upload would
        // use.
        AsyncRun.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the executor thread still sees the interruption.
                Thread.currentThread().interrupt();
            }
        });
        return busy;
    }
}
