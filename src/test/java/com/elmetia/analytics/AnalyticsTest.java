package com.elmetia.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import android.app.Instrumentation;

import com.elmetia.analytics.cache.EventUploader;
import com.elmetia.analytics.uma.UmaAnalytics;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.example.ExampleGameActivity;
import com.elmetia.example.ExampleStart;
import com.elmetia.inbox.InboxPageTestRows;
import com.elmetia.login.LoginManager;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.standin.AnalyticsRoutes;
import com.elmetia.standin.StandInServer;
import com.elmetia.topic.CollectionDetailsController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void pagesClosedFromTheStartReachTheStatsBackendAsPageViewsWhenTheGamePauses() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            freshProcess();
            ExampleGameActivity game = ExampleStart.launch(server);
            ExampleStart.tap(game, "Community");
            Dialog window = ExampleStart.waitForWindow();
            ListView collections = (ListView) window.findViewById(R.id.lanvotec_topic_listview);
            InboxPageTestRows.tap(clickable(collections.getChildAt(0)));
            assertTrue(OverlayController.getPage().getTopPage() instanceof CollectionDetailsController);
            // a 45 s stay on the page (the pages time stays with the wall clock, which a test can't move)
            stayedFor(OverlayController.getPage().getTopPage(), 45);
            OverlayController.getPage().popPage(window.getContext());
            InboxPageTestRows.close();

            new Instrumentation().callActivityOnPause(game);
            JSONObject collection = await(server, "pv_collection");
            assertEquals("home", collection.getJSONObject("kv").getString("from"));
            assertEquals("20-60s", collection.getJSONObject("kv").getString("du"));
            assertEquals("0", collection.getJSONObject("kv").getString("login_status"));
            assertEquals("0-5s", await(server, "pv_home").getJSONObject("kv").getString("du"));
            assertEquals("example-app-key", collection.getJSONObject("headers").getString("appkey"));
        } finally {
            server.stop();
        }
    }

    /** The first view under this one that takes a tap. */
    static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void stayedFor(Object page, int seconds) throws Exception {
        java.lang.reflect.Field resumeTime = BasePage.class.getDeclaredField("resumeTime");
        resumeTime.setAccessible(true);
        resumeTime.setLong(page, resumeTime.getLong(page) - seconds * 1000L);
    }

    /** A new process: no uploader, no UMA senders, nobody logged in. */
    static void freshProcess() throws Exception {
        LoginManager.logout();
        java.lang.reflect.Field instance = EventUploader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        java.lang.reflect.Field senders = UmaAnalytics.class.getDeclaredField("instances");
        senders.setAccessible(true);
        senders.set(null, null);
    }

    /** The first stats record of this key the stand-in received, waiting for it a while. */
    static JSONObject await(StandInServer server, String recordKey) throws Exception {
        for (int i = 0; i < 300 && AnalyticsRoutes.records(server, recordKey).length() == 0; i++) {
            ExampleStart.idle();
        }
        JSONArray found = AnalyticsRoutes.records(server, recordKey);
        assertTrue(recordKey + " not received: " + AnalyticsRoutes.list(server, "records"), found.length() > 0);
        return found.getJSONObject(0);
    }
}
