/*
 * Exercises the video topic list end to end. One style-2 topic is put into the server state,
 * VideoSteps opens the community window at its Video tab, and the test waits for the video layout
 * to be shown. Tapping it must report a play (topic/play with the topic id, play_count raised to
 * 1) and open a player dialog whose media player is started or already finished. Pausing the game
 * through ElmeTia.onPause must then stop that player. state reads the view's private media player
 * by reflection and asks Robolectric's shadow for its state.
 */
package com.elmetia.video.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;

import com.elmetia.example.ExampleStart;
import com.elmetia.open.ElmeTia;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.lang.reflect.Field;
import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerLayerTest {

    @Test
    public void theVideoListShowsAVideoTopicThatPlaysReportsThePlayAndPausesWithTheGame() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            String url = "http://" + server.getServerAddress() + "/qiniu/video/1002/1.mp4";
            // The topic uses relaxed JSON (unquoted keys, single quotes), which org.json accepts;
            // the url is the local server's own address.
            server.state.put("topics", new JSONArray().put(new JSONObject("{topic_id:7,style:2,title:'Clip',"
                    + "content:'By bob',creator_id:'1002',style_opts:{duration:20,"
                    + "video_url:'" + url + "',video_urls:[{q_name:'SD',url:'" + url + "'}]}}")));
            Dialog window = VideoSteps.startAtTheVideoTab(server);
            View decor = window.getWindow().getDecorView();
            assertNotNull(VideoSteps.text(decor, "By bob"));
            // Gives up after 100 idle steps; if the layout is still not shown, get(0) below
            // throws.
            for (int i = 0; i < 100 && VideoSteps.shown(decor, R.id.lanvotec_video_layout).isEmpty(); i++) {
                ExampleStart.idle(); // the video shows once its thumbnail has loaded
            }

            VideoSteps.tap(VideoSteps.shown(decor, R.id.lanvotec_video_layout).get(0), 100);
            assertEquals("7", server.lastCall("topic/play").param("topic_id"));
            assertEquals(1, server.state.getJSONArray("topics").getJSONObject(0).getInt("play_count"));
            Dialog player = ShadowDialog.getLatestDialog();
            KTVideoViewExo video = (KTVideoViewExo) player.findViewById(R.id.kt_video_view);
            // Both states are accepted because the clip may already have played through under the
            // test clock by the time of this check.
            assertTrue(EnumSet.of(State.STARTED, State.PLAYBACK_COMPLETED).contains(state(video)));

            ElmeTia.onPause(VideoSteps.game);
            // One idle lets the work posted by onPause run before the player's state is read.
            ExampleStart.idle();
            assertEquals(State.STOPPED, state(video));
        } finally {
            VideoSteps.finish(server);
        }
    }

    private static State state(KTVideoViewExo view) throws Exception {
        // The lookup depends on the private field name "mediaPlayer"; renaming it makes
        // getDeclaredField throw NoSuchFieldException.
        Field field = KTVideoViewExo.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return Shadows.shadowOf((MediaPlayer) field.get(view)).getState();
    }
}
