package com.elmetia.video.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.elmetia.example.ExampleStart;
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

@RunWith(RobolectricTestRunner.class)
public class VideoUploadTest {

    @Test
    public void theChosenVideoIsUploadedWithProgressConfirmedAndBecomesAVideoTopic() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            Dialog window = VideoSteps.startAtTheVideoTab(server);
            VideoSteps.choose(VideoSteps.openPicker(window), 0);
            View decor = window.getWindow().getDecorView();
            ((TextView) decor.findViewById(R.id.lanvotec_createtopic_title)).setText("My clip");
            ((TextView) decor.findViewById(R.id.lanvotec_createtopic_content)).setText("A short video");
            final List<Integer> progress = new ArrayList<Integer>();
            NotificationCenter.addObserver((source, n) -> progress.add(((Notification) n).arg1),
                    "kt.createtopic.progress");
            VideoSteps.tap(VideoSteps.shown(decor, 1).get(0), 0);
            for (int i = 0; i < 500 && server.lastCall("game/video/confirm") == null; i++) {
                ExampleStart.idle();
            }

            StandInServer.Call create = server.lastCall("game/video/create/qiniu");
            assertEquals("20", create.param("duration"));
            assertEquals("600000", create.param("length"));
            assertEquals("640", create.param("width"));
            assertEquals("1", server.lastCall("game/video/confirm").param("confirm"));
            assertTrue(progress.size() > 1);
            assertEquals(100, (int) progress.get(progress.size() - 1));
            JSONArray topics = server.state.getJSONArray("topics");
            JSONObject topic = topics.getJSONObject(topics.length() - 1); // the newest
            assertEquals("My clip", topic.getString("title"));
            assertEquals(2, topic.getInt("style"));
            assertEquals("confirmed", server.state.getJSONArray("videos").getJSONObject(0).getString("status"));
        } finally {
            VideoSteps.finish(server);
        }
    }
}
