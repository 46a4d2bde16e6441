/*
 * Drives a profile flow against a local server: two video topics from different creators are put
 * into the server's state, a user logs in on the Me tab, taps the "In review" row and waits until
 * their own clip appears. It then checks four things: the page type, the user_id sent with the
 * list request, that the clip's row shows its video view, and that the other creator's clip is
 * absent. The finally block closes the Player session and stops the server whatever the outcome.
 */
package com.elmetia.topic;

import static com.elmetia.phonebinding.Player.findText;
import static com.elmetia.phonebinding.Player.tap;
import static com.elmetia.phonebinding.Player.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elmetia.example.ExampleStart;
import com.elmetia.phonebinding.Player;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserVideoListTest {

    @Test
    public void thePlayersOwnVideosShowUnderInReviewOnHisProfile() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            // The second topic has another creator id, which the last assertion relies on to show
            // that the list holds only the logged-in user's videos.
            server.state.put("topics", new JSONArray()
                    .put(video(server, 7, "1001", "alice", "Alice's clip"))
                    .put(video(server, 8, "1002", "bob", "Bob's clip")));
            new Player(server).openMeTab("alice", "secret1");
            View row = findText(top().getView(), "In review");
            // findText gives the label itself, so this climbs parents until it reaches an ancestor
            // that takes clicks and taps that instead.
            while (!row.isClickable()) {
                row = (View) row.getParent();
            }
            tap(row);
            // Polls for at most 100 idle steps; the loop ends silently, so a timeout shows up as
            // the assertions below failing.
            for (int i = 0; i < 100 && findText(top().getView(), "Alice's clip") == null; i++) {
                ExampleStart.idle();
            }

            assertTrue(top() instanceof UserContentController);
            assertEquals("1001", server.lastCall("game/video/list").param("user_id"));
            View clip = findText(top().getView(), "Alice's clip");
            // Climbs from the title to the first ancestor that holds the kt_video view, which is
            // the clip's row.
            while (clip.findViewById(R.id.kt_video) == null) {
                clip = (View) clip.getParent();
            }
            assertEquals(View.VISIBLE, clip.findViewById(R.id.kt_video).getVisibility());
            assertNull(findText(top().getView(), "Bob's clip"));
        } finally {
            Player.close();
            server.stop();
        }
    }

    /**
     * Builds one style-2 topic whose style_opts carry a duration of 20 and a single "SD" quality;
     * its url points at the local server under the creator's id, e.g. id 7 and user "1001" give
     * ".../1001/7.mp4".
     */
    private static JSONObject video(StandInServer server, int id, String userId, String name, String title) throws Exception {
        String url = "http://" + server.getServerAddress() + "/qiniu/video/" + userId + "/" + id + ".mp4";
        return new JSONObject().put("topic_id", id).put("style", 2).put("title", title).put("content", "by " + name)
                .put("creator_id", userId)
                .put("style_opts", new JSONObject().put("duration", 20).put("video_url", url)
                        .put("video_urls", new JSONArray().put(new JSONObject().put("q_name", "SD").put("url", url))));
    }
}
