/*
 * Runs image loads against a local HTTP server that serves one 400×200 PNG and counts its
 * requests, then checks what ImageBinder puts in the ImageView. The first test follows a cold load
 * through the thumbnail cache and then a cached rebind. The second checks that rebinding an
 * already shown URL keeps the bitmap after the loader's memory cache has been swapped for an empty
 * one. Each test polls the paused Robolectric main looper until the listener has fired, because
 * the result is delivered there.
 */
package com.elmetia.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.elmetia.core.AppContext;
import com.elmetia.image2.BitmapCacheManager;
import com.lanvotec.image.ImageCache;
import com.lanvotec.util.bitmap.BitmapLoader;
import com.lanvotec.util.bitmap.BitmapMemoryCache;
import com.lanvotec.util.bitmap.ImageLoadListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageBinderTest {

    private HttpServer server;
    /**
     * Counted with an AtomicInteger because the handler runs on the server's own thread, not on
     * the test thread.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] body = png.toByteArray();
        // Port 0 lets the system choose a free loopback port, which the tests read back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/wide.png", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadsScaledToThumbnailSizeOnMainThreadThenServesFromCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ImageCache.init(context);
        String url = "http://localhost:" + server.getAddress().getPort() + "/wide.png";
        // These are one-element arrays so the anonymous listener can write results that the test
        // thread reads afterwards.
        final Bitmap[] loaded = new Bitmap[1];
        final boolean[] onMain = new boolean[1];

        ImageView view = new ImageView(context);
        ImageBinder binder = new ImageBinder(view, BitmapCacheManager.getThumbnailCache());
        binder.setPlaceholderResId(-1);
        binder.setListener(new ImageLoadListener() {
            @Override
            public void onLoadFinished(String src, Bitmap bitmap) {
                onMain[0] = Looper.myLooper() == Looper.getMainLooper();
                loaded[0] = bitmap;
            }
        });
        // This returns false because nothing is cached yet, so the bitmap must come from the
        // network and arrive later.
        assertFalse(binder.displayImage(url, view));
        // The loop runs at most 500 rounds of 20 ms, about 10 seconds, and idles the main looper
        // each round so that posted callbacks run.
        for (int i = 0; i < 500 && loaded[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull(loaded[0]);
        assertTrue(onMain[0]);
        // The decoded bitmap keeps the source's 2:1 ratio, so 400×200 becomes 180×90.
        assertEquals(180, loaded[0].getWidth());
        assertEquals(90, loaded[0].getHeight());
        assertSame(loaded[0], ((BitmapDrawable) view.getDrawable()).getBitmap());

        ImageView second = new ImageView(context);
        ImageBinder again = new ImageBinder(second, BitmapCacheManager.getThumbnailCache());
        again.setPlaceholderResId(-1);
        // This returns true because the thumbnail cache now holds the bitmap, so it is shown at
        // once with no listener and no new request.
        assertTrue(again.displayImage(url, second));
        assertSame(loaded[0], ((BitmapDrawable) second.getDrawable()).getBitmap());
        // A hit count of 1 shows that the second bind was served from the cache and not from the
        // server.
        assertEquals(1, hits.get());
    }

    @Test
    public void anImageStillShownStaysWhenItsCacheEntryIsGone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppContext.setContext(context);
        ImageCache.init(context);
        String url = "http://localhost:" + server.getAddress().getPort() + "/wide.png";
        BitmapLoader loader = new BitmapLoader();
        // The memory cache is created with the constructor arguments 1, 1.
        loader.setMemoryCache(new BitmapMemoryCache(1, 1));
        final Bitmap[] loaded = new Bitmap[1];
        ImageView view = new ImageView(context);
        ImageBinder binder = new ImageBinder(view, loader);
        binder.setListener(new ImageLoadListener() {
            @Override
            public void onLoadFinished(String src, Bitmap bitmap) {
                loaded[0] = bitmap;
            }
        });
        binder.displayImage(url, view);
        for (int i = 0; i < 500 && loaded[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(loaded[0], ((BitmapDrawable) view.getDrawable()).getBitmap());

        // the memory cache lets the bitmap go; the row is bound again with the same url
        loader.setMemoryCache(new BitmapMemoryCache(1, 1));
        // This binding happens after the cache swap, so the loader has no memory entry for the
        // URL, yet the view must keep the same Bitmap instance.
        binder.displayImage(url, view);
        assertSame(loaded[0], ((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
