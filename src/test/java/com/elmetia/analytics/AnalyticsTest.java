/*
 * Runs the stats reporting end to end. Each test starts a StandInServer, clears process-wide
 * analytics singletons with freshProcess, launches the example game against that server, and
 * drives pages through the UI. It then pauses the activity and polls for the uploaded records with
 * await. The tests cover page-view duration buckets, events reaching both the stats log and the
 * UMA log, offline caching in a file, the one-time elmetia_used entry, the signed tagging
 * registration and the email-binding steps. freshProcess and await are shared with
 * EventUploaderTest.
 */
package com.elmetia.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import android.app.Instrumentation;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.AdapterView;

import com.lanvotec.util.PasswordHasher;
import com.elmetia.analytics.cache.EventUploader;
import com.elmetia.analytics.uma.UmaAnalytics;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.example.ExampleGameActivity;
import com.elmetia.example.ExampleStart;
import com.elmetia.inbox.InboxPageTestRows;
import com.elmetia.login.LoginManager;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.phonebinding.EmailBindSuccessPage;
import com.elmetia.phonebinding.Player;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.standin.AnalyticsRoutes;
import com.elmetia.standin.InboxRoutes;
import com.elmetia.standin.StandInServer;
import com.elmetia.topic.CollectionDetailsController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;


@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void pagesClosedFromTheStartReachTheStatsBackendAsPageViewsWhenTheGamePauses() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            // Reset before launch so that uploader headers, UMA senders and base info left by an
            // earlier test don't leak into this one.
            freshProcess();
            ExampleGameActivity game = ExampleStart.launch(server);
            ExampleStart.tap(game, "Community");
            Dialog window = ExampleStart.waitForWindow();
            ListView collections = (ListView) window.findViewById(R.id.lanvotec_topic_listview);
            // A collection row's click listener sits on an inner view, so clickable searches down
            // to it.
            InboxPageTestRows.tap(clickable(collections.getChildAt(0)));
            assertTrue(OverlayController.getPage().getTopPage() instanceof CollectionDetailsController);
            // a 45 s stay on the page (the pages time stays with the wall clock, which a test can't move)
            stayedFor(OverlayController.getPage().getTopPage(), 45);
            OverlayController.getPage().popPage(window.getContext());
            InboxPageTestRows.close();

            // Records are awaited only after this pause, which every test here uses to get queued
            // records sent.
            new Instrumentation().callActivityOnPause(game);
            JSONObject collection = await(server, "pv_collection");
            assertEquals("home", collection.getJSONObject("kv").getString("from"));
            // The 45 s stay falls in the 20-60s bucket. The home page was never shifted, so its
            // real stay lands in 0-5s.
            assertEquals("20-60s", collection.getJSONObject("kv").getString("du"));
            assertEquals("0", collection.getJSONObject("kv").getString("login_status"));
            assertEquals("0-5s", await(server, "pv_home").getJSONObject("kv").getString("du"));
            assertEquals("example-app-key", collection.getJSONObject("headers").getString("appkey"));
            assertEquals("example-exp-7", collection.getJSONObject("headers").getString("abtest_exp_id"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aStayOnAPageIsReportedInItsDurationBucket() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            freshProcess();
            ExampleGameActivity game = ExampleStart.launch(server);
            ExampleStart.tap(game, "Community");
            Dialog window = ExampleStart.waitForWindow();
            // Each stay maps to one bucket in order: 0 to 0-5s, 10 to 5-20s, 40 to 20-60s, 120 to
            // 1-5m, 600 to 5-20m and 1300 to >20m.
            int[] stays = {0, 10, 40, 120, 600, 1300};
            for (int stay : stays) {
                // The first collection is opened six times, giving one page view per stay.
                InboxPageTestRows.tap(clickable(((ListView) window.findViewById(R.id.lanvotec_topic_listview)).getChildAt(0)));
                stayedFor(OverlayController.getPage().getTopPage(), stay);
                OverlayController.getPage().popPage(window.getContext());
                ExampleStart.idle();
            }
            new Instrumentation().callActivityOnPause(game);
            // Polls up to 300 idle rounds for all six records. If fewer arrive, the bucket string
            // below comes out short and the assertion fails.
            for (int i = 0; i < 300 && AnalyticsRoutes.records(server, "pv_collection").length() < stays.length; i++) {
                ExampleStart.idle();
            }
            JSONArray views = AnalyticsRoutes.records(server, "pv_collection");
            String buckets = "";
            for (int i = 0; i < views.length(); i++) {
                buckets += views.getJSONObject(i).getJSONObject("kv").getString("du") + " ";
            }
            // The buckets are listed in the order the server stored them, each followed by a
            // space.
            assertEquals("0-5s 5-20s 20-60s 1-5m 5-20m >20m ", buckets);
        } finally {
            InboxPageTestRows.close();
            server.stop();
        }
    }

    @Test
    public void anEventLoggedByAPageReachesTheStatsBackendAndTheUmaLog() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            freshProcess();
            ExampleGameActivity game = ExampleStart.launch(server);
            ExampleStart.tap(game, "Community");
            ExampleStart.waitForWindow();

            // the hot page logs its opening
            JSONArray uma = AnalyticsRoutes.list(server, "uma");
            for (int i = 0; i < 300 && uma.length() == 0; i++) {
                ExampleStart.idle();
            }
            // The first UMA entry is the hot page's opening, sent under the UMA key rather than
            // the stats appkey.
            assertEquals("community_open", uma.getJSONObject(0).getString("id"));
            assertEquals("example-uma-key", uma.getJSONObject(0).getString("appkey"));
            new Instrumentation().callActivityOnPause(game);
            // The same event also reaches the stats backend with login_status 0, since
            // freshProcess logged everyone out.
            assertEquals("0", await(server, "community_open").getJSONObject("kv").getString("login_status"));
        } finally {
            InboxPageTestRows.close();
            server.stop();
        }
    }

    @Test
    public void anEventLoggedWhileOfflineIsKeptAndUploadedWhenTheGameComesBackLater() throws Exception {
        StandInServer server = new StandInServer().start();
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        // Kept so the original network can be restored, both for the second half of the test and
        // in the finally block.
        NetworkInfo online = ((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        try {
            freshProcess();
            ExampleGameActivity game = ExampleStart.launch(server);
            ExampleStart.tap(game, "Community");
            Dialog window = ExampleStart.waitForWindow();
            // The network and the server are both gone before the event is logged, so its upload
            // can only end in the cache file.
            network.setActiveNetworkInfo(null);
            server.stop();
            tapActiveUser(window);
            InboxPageTestRows.close();
            new Instrumentation().callActivityOnPause(game);
            // The cache file sits in the app's files directory under a hashed name built from the
            // stats app id. The test waits up to 300 idle rounds for the pause to write it.
            File cache = new File(game.getFilesDir(), PasswordHasher.hash("elmetia_analytics_example-stats-app"));
            for (int i = 0; i < 300 && !cache.exists(); i++) {
                ExampleStart.idle();
            }
            assertTrue(cache.exists());

            // later, in a new process: the device and the stand-in are back, the game resumes
            freshProcess();
            KTBaseInfo.loadFromPrefs(game);
            network.setActiveNetworkInfo(online);
            server.start();
            // Resuming uploads the cached event, and the file is deleted once it has gone out.
            new Instrumentation().callActivityOnResume(game);
            assertEquals("0", await(server, "elmetia_cross_active_users_main").getJSONObject("kv").getString("login_status"));
            assertFalse(cache.exists());
        } finally {
            network.setActiveNetworkInfo(online);
            server.stop();
        }
    }

    @Test
    public void theFirstShowOfTheWindowReportsSdkUsedOnceAndEveryShowItsEntry() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            freshProcess();
            // Marks this run as a first launch, which makes elmetia_used due.
            Analytics.setFirstLaunch(true);
            ExampleGameActivity game = ExampleStart.launch(server);
            for (int i = 0; i < 2; i++) {
                ExampleStart.tap(game, "Community");
                ExampleStart.waitForWindow();
                InboxPageTestRows.close();
            }
            new Instrumentation().callActivityOnPause(game);
            await(server, "elmetia_used");
            assertEquals(1, AnalyticsRoutes.records(server, "elmetia_used").length());
            JSONArray entries = AnalyticsRoutes.list(server, "entries");
            String seen = "";
            for (int i = 0; i < entries.length(); i++) {
                seen += entries.getJSONObject(i).getString("entry") + entries.getJSONObject(i).getString("login_status") + " ";
            }
            // elmetia_used is reported once, then each of the two showings adds a show entry, each
            // with login_status 0.
            assertEquals("elmetia_used0 show0 show0 ", seen);
        } finally {
            server.stop();
        }
    }

    @Test
    public void theStartRegistersTheDeviceWithTheTaggingServiceSigned() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            freshProcess();
            ExampleStart.launch(server);
            // Registration is sent during launch. The test polls up to 100 idle rounds for the
            // first tagging call.
            for (int i = 0; i < 100 && AnalyticsRoutes.list(server, "tagging").length() == 0; i++) {
                ExampleStart.idle();
            }
            // the stand-in keeps only calls whose sign is md5(md5("Tagging") + "k1%3Dv1%26...")
            JSONObject call = AnalyticsRoutes.list(server, "tagging").getJSONObject(0);
            assertEquals("device/init", call.getString("path"));
            JSONObject params = call.getJSONObject("params");
            assertEquals("example-app-key", params.getString("app_id"));
            assertEquals("android", params.getString("os"));
            // The signature is rebuilt here: every key except sign, sorted by the TreeSet, joined
            // as key%3Dvalue with %26 between pairs, then hashed together with the hashed
            // "Tagging" prefix.
            StringBuilder signed = new StringBuilder();
            // every parameter sent is signed (one the device has no value for is not sent)
            TreeSet<String> keys = new TreeSet<String>();
            for (java.util.Iterator<String> k = params.keys(); k.hasNext(); ) {
                keys.add(k.next());
            }
            keys.remove("sign");
            assertTrue(keys.containsAll(Arrays.asList("app_id", "device_type", "os", "os_version", "timestamp")));
            for (String key : keys) {
                signed.append(signed.length() == 0 ? "" : "%26").append(key).append("%3D").append(params.getString(key));
            }
            assertEquals(PasswordHasher.hash(PasswordHasher.hash("Tagging") + signed), params.getString("sign"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aPlayerAskedToBindAnEmailForARewardSendsTheBindingStepsToTheStatsBackend() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            freshProcess();
            // A single reward message is placed in the inbox, so it becomes row 0 below.
            InboxRoutes.put(server, new JSONObject().put("type", "reward").put("title", "Binding prize")
                    .put("content", "5 gems").put("create_time", 1700001000).put("alert_level", 2)
                    .put("rewards", new JSONArray().put(new JSONObject().put("type_id", "gem").put("name", "Gems")
                            .put("value", "5"))));
            // carol has no email: claiming the reward asks her to bind one first
            Player carol = new Player(server).openMeTab("carol", "secret3");
            ExampleStart.tapTab(carol.window, 0);
            InboxPageTestRows.tap(carol.window.findViewById(999));
            // Claiming the reward from the row's action button opens the email binding page,
            // because this player has no email.
            InboxPageTestRows.tap(InboxPageTestRows.action(InboxPageTestRows.row(carol.window, 0)));
            Player.type(R.id.lanvotec_user_change_edit_one, "carol@example.com");
            Player.tap(R.id.lanvotec_confrim);
            assertTrue(Player.top() instanceof EmailBindSuccessPage);
            // Confirming on the success page closes it, so both binding steps have been logged
            // before the pause.
            Player.tap(R.id.lanvotec_confrim);

            new Instrumentation().callActivityOnPause(carol.game);
            for (String step : new String[] {"account_binding_request", "account_binding_success"}) {
                JSONObject kv = await(server, step).getJSONObject("kv");
                // Each step carries the step name as its failure message, so it is clear which
                // record lacked a field. login_status is 1 because the player is logged in.
                assertEquals(step, "reward_claim", kv.getString("source_module"));
                assertEquals(step, "email", kv.getString("type"));
                assertEquals(step, "1", kv.getString("login_status"));
            }
            // Once the flow ends, nothing is left stored under account_binding.
            assertEquals(null, Analytics.getData("account_binding", false));
        } finally {
            Player.close();
            server.stop();
        }
    }

    /** Taps the first active user on the hot page: an event, and that user's profile page. */
    static void tapActiveUser(Dialog window) {
        // performItemClick goes through the list's item-click listener the way a real tap does.
        // idle then lets the work it posts run.
        AdapterView<?> users = (AdapterView<?>) window.findViewById(R.id.lanvotec_hot_activeuser_lv);
        users.performItemClick(users.getChildAt(0), 0, 0);
        ExampleStart.idle();
    }

    /** The first view under this one that takes a tap. */
    static View clickable(View view) {
        // Depth-first search with each parent checked before its children. Returns null when no
        // view in the subtree has a click listener.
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

    /**
     * Moves BasePage's private resumeTime back by the given seconds, so the page's stay looks that
     * long when it ends. For example, 45 moves it back 45 000 ms. The page must still be open when
     * this is called.
     */
    static void stayedFor(Object page, int seconds) throws Exception {
        java.lang.reflect.Field resumeTime = BasePage.class.getDeclaredField("resumeTime");
        resumeTime.setAccessible(true);
        resumeTime.setLong(page, resumeTime.getLong(page) - seconds * 1000L);
    }

    /** A new process: no base info yet, no uploader, no UMA senders, nobody logged in. */
    public static void freshProcess() throws Exception {
        // Every static here would otherwise survive from test to test in the same JVM.
        LoginManager.logout();
        KTBaseInfo.dataStats = null;
        for (String name : new String[] {"instance", "commonHeaders"}) {
            java.lang.reflect.Field field = EventUploader.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        java.lang.reflect.Field senders = UmaAnalytics.class.getDeclaredField("instances");
        senders.setAccessible(true);
        senders.set(null, null);
    }

    /** The first stats record of this key the stand-in received, waiting for it a while. */
    public static JSONObject await(StandInServer server, String recordKey) throws Exception {
        // Polls up to 300 idle rounds. On failure the message lists every record stored and every
        // call path received. Only the first matching record is returned.
        for (int i = 0; i < 300 && AnalyticsRoutes.records(server, recordKey).length() == 0; i++) {
            ExampleStart.idle();
        }
        JSONArray found = AnalyticsRoutes.records(server, recordKey);
        String calls = "";
        for (StandInServer.Call c : server.received()) {
            calls += c.path + " ";
        }
        assertTrue(recordKey + " not received: " + AnalyticsRoutes.list(server, "records") + " calls: " + calls, found.length() > 0);
        return found.getJSONObject(0);
    }
}
