/*
 * Runs the qiniu plugin's uploadVideo through KTPluginExecutor against a loopback HttpServer whose
 * QiniuUploadHandler keeps uploaded files by key. setUp writes 600 KiB of seeded random bytes to a
 * video file in the cache directory, and params() points both upload hosts at the local server.
 * The callback records every progress value and the first success or failure, then releases a
 * latch the test waits on for up to 20 seconds, as the upload runs off the test thread. One test
 * checks the stored bytes and progress of a full upload; the other cancels on the first progress
 * report.
 */
package com.lanvotec.plugin.video.qiniu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.elmetia.standin.QiniuUploadHandler;
import com.elmetia.video.VideoUploader;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KTPluginQiniuTest {
    private HttpServer server;
    private QiniuUploadHandler handler;
    private Context context;
    private File video;
    private byte[] bytes;

    /**
     * Written in the callback and read after done.await; countDown happening before await returns
     * makes these writes visible to the test thread.
     */
    private final List<Object> progress = new ArrayList<Object>();
    private final Object[] outcome = new Object[2];
    private final CountDownLatch done = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        handler = new QiniuUploadHandler();
        // Port 0 lets the system pick a free port; the second 0 keeps the default backlog.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        context = RuntimeEnvironment.getApplication();
        bytes = new byte[600 * 1024];
        // Seeded, so the same bytes are written each run; the array is later compared with what
        // the server stored.
        new Random(7).nextBytes(bytes);
        video = new File(context.getCacheDir(), "clip.mp4");
        FileOutputStream out = new FileOutputStream(video);
        out.write(bytes);
        out.close();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private HashMap<String, String> params(String key) {
        // Base URL of the local server, given as both primary and secondary host so either attempt
        // reaches the same handler.
        String host = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("region", "0");
        params.put("videopath", video.getAbsolutePath());
        params.put("token", "upload-token");
        params.put("key", key);
        params.put("primaryUploadingHost", host);
        params.put("secondaryUploadingHost", host);
        return params;
    }

    private KTPluginExecutor.Callback callback(final boolean cancelOnProgress) {
        return new KTPluginExecutor.Callback() {
            @Override
            public void onProgress(Object percent) {
                progress.add(percent);
                if (cancelOnProgress) {
                    // Cancelling from inside the first report means the cancel test sees exactly
                    // one progress value.
                    VideoUploader.cancelUploading(context, 0);
                }
            }

            @Override
            public void onSucceed(Object result) {
                outcome[0] = result;
                done.countDown();
            }

            @Override
            public void onFailed(KTPluginError error) {
                outcome[1] = error;
                done.countDown();
            }
        };
    }

    @Test
    public void uploadVideoSendsTheFileWithProgress() throws Exception {
        KTPluginExecutor.execute(context, "qiniu", "uploadVideo", params("videos/v1.mp4"), callback(false));
        assertTrue(done.await(20, TimeUnit.SECONDS));

        assertNull(outcome[1]);
        Map<String, Object> result = (Map<String, Object>) outcome[0];
        assertEquals("videos/v1.mp4", result.get("key"));
        assertEquals("videos/v1.mp4", ((JSONObject) result.get("result")).getString("key"));
        // fileSize is a long equal to the file length, 600 * 1024 = 614400 bytes here.
        assertEquals((long) bytes.length, ((Map<String, Object>) result.get("response")).get("fileSize"));
        assertArrayEquals(bytes, handler.get("videos/v1.mp4"));
        assertTrue(progress.size() > 1);
        // Progress ends with the integer 100.
        assertEquals(100, progress.get(progress.size() - 1));
    }

    @Test
    public void cancelUploadingStopsTheUpload() throws Exception {
        KTPluginExecutor.execute(context, "qiniu", "uploadVideo", params("videos/v2.mp4"), callback(true));
        assertTrue(done.await(20, TimeUnit.SECONDS));

        assertNull(outcome[0]);
        KTPluginError error = (KTPluginError) outcome[1];
        // -2 is ResponseInfo.CANCELLED; the error's context is the upload's outcome map.
        assertEquals(-2, ((Map<String, Object>) error.context).get("statusCode"));
        assertEquals(1, progress.size());
        // Nothing was stored under the key, so the cancelled upload never completed on the server.
        assertNull(handler.get("videos/v2.mp4"));
    }
}
