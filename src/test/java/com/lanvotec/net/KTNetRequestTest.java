/*
 * Sends KTNetRequest objects through KTNetDefaultDispatcher to a local StandInServer and checks
 * what reaches the listener: parsing into a JsonParsable model, server error codes, multipart
 * uploads and cancellation. Each test routes a path on the server, sends with send(), then pumps
 * the main looper with idleUntil until the Recorder holds a result or an error, because the finish
 * callback is checked to arrive on the main thread. A fresh server is started before and stopped
 * after every test.
 */
package com.lanvotec.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elmetia.model.JsonParsable;
import com.elmetia.open.KTError;
import com.elmetia.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class KTNetRequestTest {

    /**
     * Model for the first test's answer; fromJSON reads only name, and optString gives an empty
     * string when the key is missing.
     */
    public static class Profile implements JsonParsable {
        String name;

        @Override
        public void fromJSON(JSONObject json, String args) {
            name = json.optString("name");
        }
    }

    /** Records the finish callback and the thread it ran on. */
    static class Recorder extends KTNetRequestAdapter {
        /**
         * Set by onStart as well as onFinish, so the cancel test notices any callback at all, not
         * only a finish.
         */
        boolean called;
        boolean success;
        Object result;
        Object error;
        boolean onMainThread;

        @Override
        public void onStart(KTNetRequest request) {
            called = true;
        }

        @Override
        public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
            called = true;
            this.success = success;
            this.result = result;
            this.error = error;
            // Recorded so a test can check the finish callback ran on the main looper's thread.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }
    }

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Points the request at the server under the /1/ prefix, attaches a new Recorder as listener
     * and dispatches without waiting for the answer.
     */
    private Recorder send(KTNetRequest request, String path) {
        Recorder recorder = new Recorder();
        request.setUrl("http://" + server.getServerAddress() + "/1/" + path);
        request.setListener(recorder);
        new KTNetDefaultDispatcher().dispatch(request);
        return recorder;
    }

    /**
     * Waits at most 500 rounds of 10 ms, about 5 s, idling the main looper each round so posted
     * callbacks run, and stops once a result or an error is recorded. A success with a null
     * result, or a failure with a null error, uses the whole wait.
     */
    private static void idleUntil(Recorder r) throws InterruptedException {
        for (int i = 0; i < 500 && (r.result == null && r.error == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void getAnswerIsParsedIntoTheModelOnTheMainThread() throws Exception {
        // The handler echoes the name query parameter, so Ann appearing in the parsed model shows
        // the parameter was sent.
        server.route("test/profile", (call, s) -> StandInServer.ok(new JSONObject().put("name", call.param("name"))));
        KTNetRequest request = new KTNetRequest();
        request.addParam("name", "Ann");
        request.setResponseModel(Profile.class);
        Recorder r = send(request, "test/profile");
        idleUntil(r);

        assertTrue(r.success);
        assertTrue(r.onMainThread);
        assertEquals("Ann", ((Profile) r.result).name);
        // No setMethod call was made, so the request goes out as GET.
        assertEquals("GET", server.lastCall("test/profile").method);
    }

    @Test
    public void errorAnswerIsAFailureWithItsCode() throws Exception {
        server.route("test/topic", (call, s) -> StandInServer.error(150103, "topic deleted"));
        Recorder r = send(new KTNetRequest(), "test/topic");
        idleUntil(r);

        assertFalse(r.success);
        assertNull(r.result);
        // The error object carries the server's code and message as KTError fields.
        assertEquals(150103, ((KTError) r.error).code);
        assertEquals("topic deleted", ((KTError) r.error).description);
    }

    @Test
    public void postWithBytesIsSentAsMultipart() throws Exception {
        server.route("test/upload", (call, s) -> StandInServer.ok(new JSONObject().put("result", 1)));
        KTNetRequest request = new KTNetRequest();
        // Method 1 goes out as POST, as the recorded call shows; the byte[] parameter arrives as a
        // file part and the string as a plain field, with its zero byte kept.
        request.setMethod(1);
        request.addParam("nickname", "Ann");
        request.addParam("headdata", new byte[] {1, 2, 0, 3});
        Recorder r = send(request, "test/upload");
        idleUntil(r);

        assertTrue(r.success);
        // With no response model set, the result is the answer's JSONObject itself.
        assertEquals(1, ((JSONObject) r.result).optInt("result"));
        StandInServer.Call call = server.lastCall("test/upload");
        assertEquals("POST", call.method);
        assertEquals("Ann", call.param("nickname"));
        assertArrayEquals(new byte[] {1, 2, 0, 3}, call.files.get("headdata"));
    }

    @Test
    public void cancelledRequestNeverCallsBack() throws Exception {
        // The handler blocks on this latch, so the request is still in flight when cancel is
        // called.
        final CountDownLatch hold = new CountDownLatch(1);
        server.route("test/slow", (call, s) -> {
            hold.await();
            return StandInServer.ok(new JSONObject());
        });
        Recorder r = new Recorder();
        KTNetRequest request = new KTNetRequest();
        request.setUrl("http://" + server.getServerAddress() + "/1/test/slow");
        request.setListener(r);
        // dispatch returns a tag, which the static cancel uses to find the request.
        int tag = new KTNetDefaultDispatcher().dispatch(request);
        KTNetDefaultDispatcher.cancel(tag);
        // The server answers only after the cancel, and the loop below idles the looper for about
        // half a second so any late callback would have run.
        hold.countDown();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Stays false only if neither onStart nor onFinish ran.
        assertFalse(r.called);
    }
}
