/*
 * Gives each load an id and keeps it in pending until its result is delivered or the load is
 * cancelled. The worker decodes the bitmap and stores it in the memory cache. finish then posts
 * the outcome to the main thread, where the id leaves pending, so each listener hears at most one
 * result. cancel and release only drop ids and cancel futures. A decode already under way runs on,
 * but finish discards its result.
 */
package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.lanvotec.image.ImageCache;
import com.lanvotec.util.KTLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Loads bitmaps from http(s) urls, local files ("/path" or "file://path") and local videos
 * ("videothumbnail:/path", a frame of the video) on the BitmapUtil executor, decoded to fit the
 * request's size or else the loader's max size. Results go to the memory cache, if one is set,
 * under the request's cache key; downloads also go to the disk cache (ImageCache) while the cache
 * is enabled. Listener callbacks run on the main thread.
 */
public class BitmapLoader {

    private static final String VIDEO_THUMBNAIL = "videothumbnail:";
    /**
     * Shared by all loaders, so ids are unique across instances and start at 1.
     */
    private static final AtomicLong nextId = new AtomicLong(1);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BitmapMemoryCache memoryCache;
    private int maxWidth;
    private int maxHeight;
    private boolean cacheEnabled = true;
    // Ids of the loads whose listener is still to hear the result, and their running tasks.
    private final Set<Long> pending = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private final ConcurrentHashMap<Long, Future<?>> tasks = new ConcurrentHashMap<Long, Future<?>>();

    /**
     * What to load: the url and the size to fit it in (0 for the loader's max size).
     */
    public static class LoadRequest {
        public String url;
        public int width;
        public int height;

        /** The memory cache key: the url, with the size when one is given. */
        public String cacheKey() {
            // Sized and unsized loads of one url are cached apart: url u at 100 by 0 gives the key
            // u#100x0.
            if (width > 0 || height > 0) {
                return url + "#" + width + "x" + height;
            }
            return url;
        }
    }

    public void setMemoryCache(BitmapMemoryCache memoryCache) {
        this.memoryCache = memoryCache;
    }

    public void setMaxImageSize(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    /** Whether downloads are kept in and read from the disk cache; on by default. */
    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public Bitmap getCachedBitmap(String key) {
        return memoryCache == null ? null : memoryCache.get(key);
    }

    public long load(String url, ImageLoadListener listener) {
        LoadRequest request = new LoadRequest();
        request.url = url;
        return load(request, listener);
    }

    /**
     * Starts a load and returns its id for cancel. onLoadStarted runs at once when called on the
     * main thread; a memory cache hit finishes without touching the executor.
     */
    public long load(final LoadRequest request, final ImageLoadListener listener) {
        final long id = nextId.getAndIncrement();
        pending.add(id);
        // The start callback checks pending, so a load cancelled before the post runs never
        // reports its start.
        onMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null && pending.contains(id)) {
                    listener.onLoadStarted(request.url);
                }
            }
        });
        final Bitmap cached = getCachedBitmap(request.cacheKey());
        if (cached != null) {
            // Still delivered through finish, so a cache hit arrives on a later main-thread turn,
            // after onLoadStarted.
            finish(id, request.url, cached, listener);
            return id;
        }
        try {
            Future<?> future = BitmapUtil.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    // A load cancelled before the worker runs skips the decode. It still calls
                    // finish, which finds the id gone and stays silent.
                    if (pending.contains(id)) {
                        try {
                            bitmap = loadBitmap(request);
                        } catch (Throwable e) {
                            KTLog.debug("KTBitmapLoader", "load failed: " + request.url, e);
                        }
                        // memoryCache is read once into a local because release may set it to null
                        // from another thread meanwhile.
                        BitmapMemoryCache cache = memoryCache;
                        if (bitmap != null && cache != null) {
                            cache.put(request.cacheKey(), bitmap);
                        }
                    }
                    finish(id, request.url, bitmap, listener);
                }
            });
            // If the result or a cancel already cleared pending before this put, the check removes
            // the entry again, so no stale future stays in tasks.
            tasks.put(id, future);
            if (!pending.contains(id)) {
                tasks.remove(id);
            }
        } catch (Exception e) {
            // A submit that the executor rejects is reported as a failed load.
            KTLog.debug("KTBitmapLoader", "load not started: " + request.url, e);
            finish(id, request.url, null, listener);
        }
        return id;
    }

    /** Drops the load: its listener hears nothing more. */
    public void cancel(long id) {
        pending.remove(id);
        Future<?> future = tasks.remove(id);
        if (future != null) {
            // false lets a running decode finish; its result is then discarded because the id is
            // no longer pending.
            future.cancel(false);
        }
    }

    /** Cancels every load in progress and lets go of the memory cache. */
    public void release() {
        // pending is backed by a ConcurrentHashMap, so cancel may remove ids while this loop
        // iterates.
        for (Long id : pending) {
            cancel(id);
        }
        memoryCache = null;
    }

    private void finish(final long id, final String url, final Bitmap bitmap, final ImageLoadListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                tasks.remove(id);
                // pending.remove succeeds only once per id, so a cancelled or already delivered
                // load stays silent.
                if (!pending.remove(id) || listener == null) {
                    return;
                }
                // A failure calls onLoadFailed and then still calls onLoadFinished with null.
                if (bitmap == null) {
                    listener.onLoadFailed(url);
                }
                listener.onLoadFinished(url, bitmap);
            }
        });
    }

    private static void onMain(Runnable runnable) {
        // On the main thread the runnable runs inline, so onLoadStarted comes before load returns;
        // other threads post it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private Bitmap loadBitmap(LoadRequest request) throws Exception {
        String url = request.url;
        if (url == null || url.length() == 0) {
            return null;
        }
        // A request size on either side replaces both loader limits. A 200 by 0 request decodes to
        // width 200 with no height limit, while 0 by 0 with a max of 800 by 600 uses 800 by 600.
        int width = request.width > 0 || request.height > 0 ? request.width : maxWidth;
        int height = request.width > 0 || request.height > 0 ? request.height : maxHeight;
        if (url.startsWith(VIDEO_THUMBNAIL)) {
            String path = url.substring(VIDEO_THUMBNAIL.length());
            return BitmapUtil.scaleToFit(ThumbnailUtils.createVideoThumbnail(path,
                    MediaStore.Images.Thumbnails.MINI_KIND), width, height);
        }
        // Local sources are tried before the network and never touch the disk cache.
        if (url.startsWith("file://")) {
            return BitmapUtil.decodeFile(url.substring("file://".length()), width, height);
        }
        if (url.startsWith("/")) {
            return BitmapUtil.decodeFile(url, width, height);
        }
        if (cacheEnabled) {
            Bitmap bitmap = ImageCache.loadCachedImage(url, width, height);
            if (bitmap != null) {
                return bitmap;
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        try {
            // Any status other than 200 (redirects are followed first) yields null, so the load is
            // reported as failed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                KTLog.debug("KTBitmapLoader", "http " + connection.getResponseCode() + ": " + url);
                return null;
            }
            InputStream input = connection.getInputStream();
            try {
                // When the download lands in the disk cache it is decoded from there. Otherwise
                // the body is buffered in memory and decoded from the bytes.
                if (cacheEnabled && ImageCache.writeStreamToCache(url, input) != null) {
                    return ImageCache.loadCachedImage(url, width, height);
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) > 0) {
                    output.write(buffer, 0, count);
                }
                byte[] data = output.toByteArray();
                return BitmapUtil.decodeBytes(data, width, height);
            } finally {
                input.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
