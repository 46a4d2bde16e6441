/*
 * Tests EventUploader's batching, file cache and resend rules by reading and setting its
 * package-visible state: pendingRecords, lastFlushTime, config.flushInterval and cacheFileName.
 * log forwards one event, then settle drains the private uploadExecutor and the main looper.
 * batches reads what the server got on app/record, and cached reads the cache file format: an int
 * count followed by that many UTF JSON strings.
 */
package com.elmetia.analytics.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elmetia.analytics.Analytics;
import com.elmetia.analytics.AnalyticsTest;
import com.elmetia.example.ExampleGameActivity;
import com.elmetia.example.ExampleStart;
import com.elmetia.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The batch and cache rules of the stats upload (the records the pages log reach the backend by). */
@RunWith(RobolectricTestRunner.class)
public class EventUploaderTest {

    @Test
    public void aBatchGoesOutWhenMoreThanTenRecordsWaitOrTheFlushIntervalHasPassed() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            AnalyticsTest.freshProcess();
            ExampleGameActivity game = ExampleStart.launch(server);
            settle();
            EventUploader uploader = EventUploader.getInstance();
            // With the flush time set to now, only the count rule can send a batch.
            uploader.lastFlushTime = System.currentTimeMillis();
            // Each call's check sees only the earlier records. At batch_11 it sees 10, which is
            // not more than ten, so nothing is sent and 11 are left waiting.
            for (int i = 1; i <= 11; i++) {
                log(game, uploader, "batch_" + i);
            }
            assertEquals(11, uploader.pendingRecords.size());
            assertEquals(0, batches(server, "batch_").size());

            // This check sees 11 waiting, which is more than ten, so all 12 records go out in one
            // batch and the queue empties.
            log(game, uploader, "batch_12");
            assertEquals("[[batch_1, batch_2, batch_3, batch_4, batch_5, batch_6, batch_7, batch_8, batch_9, batch_10, "
                    + "batch_11, batch_12]]", batches(server, "batch_").toString());
            assertEquals(0, uploader.pendingRecords.size());

            // one record goes out alone once the interval since the last flush has passed
            uploader.lastFlushTime = System.currentTimeMillis() - uploader.config.flushInterval - 1000;
            log(game, uploader, "late_1");
            assertEquals("[[late_1]]", batches(server, "late_").toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void recordsWaitInTheCacheFileWhileOfflineOldestTrimmedFirstAndGoOutOnceWhenBack() throws Exception {
        StandInServer server = new StandInServer().start();
        ConnectivityManager connectivity = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        try {
            AnalyticsTest.freshProcess();
            ExampleGameActivity game = ExampleStart.launch(server);
            settle();
            EventUploader uploader = EventUploader.getInstance();
            File cache = new File(game.getFilesDir(), uploader.cacheFileName);
            shadowOf(connectivity).setActiveNetworkInfo(null);
            server.stop();

            // 105 records waiting, a second apart, queued in no order: 5 over the cache's 100
            for (int i = 0; i < 105; i++) {
                // 37 and 105 share no factor, so n runs through 0 to 104 exactly once, out of
                // order. The timestamps 1700000000 + n make a smaller n an older record.
                int n = (i * 37) % 105;
                EventRecord record = new EventRecord("cached_" + n, null);
                record.timestamp = 1700000000L + n;
                uploader.pendingRecords.add(record);
            }
            // Ending the session while offline writes the queue to the file. 95 records are kept,
            // cached_10 through cached_104, so the ten oldest by timestamp (n = 0 to 9) are
            // dropped.
            Analytics.endSession(game);
            settle();
            List<String> kept = cached(cache);
            assertEquals(100 - 5, kept.size());
            assertEquals("cached_10", kept.get(0));
            assertEquals("cached_104", kept.get(94));

            // a later flush while still offline keeps the file's records with the new one
            uploader.lastFlushTime = 0;
            log(game, uploader, "offline_1");
            assertEquals(96, cached(cache).size());

            // the device and the stand-in (same port) are back: everything goes out in one upload, once
            shadowOf(connectivity).setActiveNetworkInfo(online);
            // Restarting on the same port keeps the address the uploader already uses valid.
            server.start();
            uploader.lastFlushTime = 0;
            Analytics.startSession(game);
            settle();
            // All 96 records go out in one batch with offline_1 last, and the file is then
            // deleted. The second startSession below adds no batch, so nothing is sent twice.
            List<List<String>> sent = batches(server, "");
            assertEquals(1, sent.size());
            assertEquals(96, sent.get(0).size());
            assertEquals("offline_1", sent.get(0).get(95));
            assertFalse(cache.exists());
            uploader.lastFlushTime = 0;
            Analytics.startSession(game);
            settle();
            assertEquals(1, batches(server, "").size());
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(online);
            server.stop();
        }
    }

    @Test
    public void recordsOfAnUploadThatFailsWhileOnlineGoOutWithTheNextUpload() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            AnalyticsTest.freshProcess();
            ExampleGameActivity game = ExampleStart.launch(server);
            settle();
            EventUploader uploader = EventUploader.getInstance();
            // The shadowed network still reports online here, so this tests a failed send rather
            // than the offline path.
            server.stop(); // the device is online, the stats backend does not answer
            uploader.lastFlushTime = 0;
            log(game, uploader, "unsent_1");

            server.start();
            uploader.lastFlushTime = 0;
            Analytics.startSession(game);
            settle();
            // The record from the failed send goes out alone in the next batch.
            assertEquals("[[unsent_1]]", batches(server, "unsent_").toString());
        } finally {
            server.stop();
        }
    }

    /**
     * Logs an event as the pages do and waits for the upload thread. The flush check of the call
     * sees only the records that waited before it (the upload thread adds the new one after it).
     */
    static void log(Context context, EventUploader uploader, String eventId) throws Exception {
        synchronized (uploader.pendingRecords) {
            Analytics.forwardEvent(context, eventId, null);
        }
        // Waits for the upload work that forwardEvent queued.
        settle();
    }

    /** Waits until the upload thread has done all it was given and the uploads are answered. */
    static void settle() throws Exception {
        java.lang.reflect.Field field = EventUploader.class.getDeclaredField("uploadExecutor");
        field.setAccessible(true);
        // Runs two rounds, because work finished on the executor can post to the main looper, and
        // that can queue more executor work.
        for (int round = 0; round < 2; round++) {
            ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(null);
            // The field is null until the uploader has created its executor, and then only the
            // looper is idled.
            if (executor != null) {
                CountDownLatch done = new CountDownLatch(1);
                executor.execute(done::countDown);
                // The latch task is queued behind the earlier work. Each round waits up to 20 s
                // for it.
                done.await(20, TimeUnit.SECONDS);
            }
            ExampleStart.idle();
        }
    }

    /** The record keys of each stats upload the stand-in received that holds a key with this start. */
    static List<List<String>> batches(StandInServer server, String prefix) throws Exception {
        List<List<String>> batches = new ArrayList<List<String>>();
        for (StandInServer.Call call : server.received()) {
            // Only app/record calls count. A call is kept if any key starts with the prefix, so an
            // empty prefix keeps every batch.
            if (call.path.equals("app/record")) {
                JSONArray datas = new JSONArray(call.param("datas"));
                List<String> keys = new ArrayList<String>();
                boolean ours = false;
                for (int i = 0; i < datas.length(); i++) {
                    keys.add(datas.getJSONObject(i).getString("record_key"));
                    ours |= keys.get(i).startsWith(prefix);
                }
                if (ours) {
                    batches.add(keys);
                }
            }
        }
        return batches;
    }

    /** The record keys in the cache file, in order. */
    static List<String> cached(File cache) throws Exception {
        List<String> keys = new ArrayList<String>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(cache))) {
            // The leading int is the record count. A count of zero or less gives an empty list.
            for (int i = in.readInt(); i > 0; i--) {
                keys.add(new JSONObject(in.readUTF()).getString("record_key"));
            }
        }
        return keys;
    }
}
