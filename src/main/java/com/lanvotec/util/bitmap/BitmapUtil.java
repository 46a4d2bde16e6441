/*
 * Static helpers around Android bitmaps. Decoding takes two passes: the first reads only the
 * bounds to choose a power-of-two sample size, the second decodes and scales down to fit. Other
 * helpers encode to PNG or JPEG bytes and draw shapes with shaders. The class also keeps a
 * per-thread-count cache of the executors BitmapLoader uses. loadBitmaps joins several loader
 * requests into one all-or-nothing callback.
 */
package com.lanvotec.util.bitmap;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decoding, encoding and shaping of bitmaps, and the shared background executors.
 */
public class BitmapUtil {

    private static final int DEFAULT_THREADS = 3;
    /**
     * Guarded by the class lock in getExecutor(int). Pools are created once and are not shut down
     * here.
     */
    private static final HashMap<Integer, ExecutorService> executors = new HashMap<Integer, ExecutorService>();

    /** The shared executor for bitmap work. */
    public static ExecutorService getExecutor() {
        return getExecutor(DEFAULT_THREADS);
    }

    /** A shared executor with the given number of threads, created on first use. */
    public static synchronized ExecutorService getExecutor(int threads) {
        ExecutorService executor = executors.get(threads);
        if (executor == null) {
            // The map key is the requested count as given, while the pool has at least one thread,
            // so 0 and 1 get separate one-thread pools.
            executor = Executors.newFixedThreadPool(Math.max(1, threads));
            executors.put(threads, executor);
        }
        return executor;
    }

    /** A file name for the url: the hex MD5 of the url. */
    public static String toCacheKey(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            // %032x zero-pads because BigInteger drops leading zero bytes, keeping the name at 32
            // hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Falls back to the decimal String.hashCode when digesting throws; a null url throws
            // from this fallback too.
            return String.valueOf(url.hashCode());
        }
    }

    /**
     * Decodes the file to fit inside maxWidth x maxHeight, keeping the aspect ratio; a size of 0
     * or less means no limit on that side. Null when the file can't be decoded.
     */
    public static Bitmap decodeFile(String path, int maxWidth, int maxHeight) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds pass allocates no pixels. If the file can't be read the sizes are not
        // positive, sampleSize returns 1, and the second pass returns null.
        decodeFile(path, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return scaleToFit(decodeFile(path, options), maxWidth, maxHeight);
    }

    private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        InputStream input = null;
        try {
            input = new FileInputStream(path);
            return BitmapFactory.decodeStream(input, null, options);
        } catch (Exception e) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static Bitmap decodeUri(ContentResolver resolver, Uri uri, int maxWidth, int maxHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The stream is opened twice because the bounds pass consumes it; any exception along
            // the way ends in null.
            InputStream input = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(input, null, options);
            input.close();
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
            options.inJustDecodeBounds = false;
            input = resolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            input.close();
            return scaleToFit(bitmap, maxWidth, maxHeight);
        } catch (Exception e) {
            return null;
        }
    }

    static Bitmap decodeBytes(byte[] data, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Same two passes as decodeFile, over the whole array in memory.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return scaleToFit(BitmapFactory.decodeByteArray(data, 0, data.length, options), maxWidth, maxHeight);
    }

    // The largest power of two that keeps the decoded image at least as large as the limits.
    private static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
        // Example: 4000 by 3000 into 800 by 600 doubles to 2 (2000 by 1500), then to 4 (1000 by
        // 750), and stops before 8 because 500 is below 800, so it returns 4; scaleToFit then
        // finishes the fit. With no positive limit the loop never runs and the sample stays 1.
        int sample = 1;
        while (width > 0 && height > 0
                && (maxWidth <= 0 || width / (sample * 2) >= maxWidth)
                && (maxHeight <= 0 || height / (sample * 2) >= maxHeight)
                && (maxWidth > 0 || maxHeight > 0)) {
            sample *= 2;
        }
        return sample;
    }

    static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = 1f;
        // Width is fitted first, and the height test uses the already scaled height, so the
        // smaller ratio wins: 1000 by 750 into 800 by 600 gives 0.8, that is 800 by 600.
        if (maxWidth > 0 && width > maxWidth) {
            scale = (float) maxWidth / width;
        }
        if (maxHeight > 0 && height * scale > maxHeight) {
            scale = (float) maxHeight / height;
        }
        // Never enlarges: an image already inside the limits is returned as it is.
        if (scale >= 1f) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
        // createScaledBitmap may hand back the same object. Otherwise the input is recycled, so
        // callers must not use the bitmap they passed in after a scale.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /** Lossless PNG bytes of the bitmap. */
    public static byte[] toByteArray(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG ignores the quality value.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    /** JPEG bytes of the bitmap at the given quality (0-100). */
    public static byte[] compress(Bitmap bitmap, int quality) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // A failed encode returns null rather than partial bytes.
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
            return null;
        }
        return output.toByteArray();
    }

    /** The bitmap with its corners rounded by radius pixels. */
    public static Bitmap roundCorners(Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        // A new ARGB_8888 bitmap, so the cut corners can be transparent; the input is left as it
        // is and not recycled.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return output;
    }

    /**
     * The centre square of the bitmap cut to a circle, with a ring of strokeWidth pixels in
     * strokeColor drawn inside its edge (none when strokeWidth is 0).
     */
    public static Bitmap createRoundedBitmap(Bitmap bitmap, int strokeWidth, int strokeColor) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // Shifts the shader so the centre square lands on the canvas: 400 by 300 gives size 300
        // and an offset of 50 to the left.
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        if (strokeWidth > 0) {
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(strokeWidth);
            stroke.setColor(strokeColor);
            // The radius is reduced by half the stroke width because strokes are centred on the
            // path, so the whole ring stays inside the circle's edge.
            canvas.drawCircle(radius, radius, radius - strokeWidth / 2f, stroke);
        }
        return output;
    }

    /**
     * A width x height bitmap filled with maskColor, with a clear circle in its centre whose
     * diameter is the shorter side less padding dp on each side: the dimmed frame around a
     * square crop area.
     */
    public static Bitmap createMaskBitmap(Context context, int width, int height, int padding, int maskColor) {
        // Sizes are raised to 1 because createBitmap rejects zero or negative dimensions.
        Bitmap mask = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        canvas.drawColor(maskColor);
        float paddingPx = padding * context.getResources().getDisplayMetrics().density;
        // padding is in dp and is converted with the display density: 1080 by 1920 with padding 20
        // at density 3 gives 540 - 60 = 480 pixels.
        float radius = Math.min(width, height) / 2f - paddingPx;
        // A padding that uses up half the shorter side leaves the mask solid, with no hole.
        if (radius > 0) {
            Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
            // CLEAR erases the mask colour inside the circle, leaving transparent pixels.
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawCircle(width / 2f, height / 2f, radius, clear);
        }
        return mask;
    }

    /**
     * Loads every url through the loader; the listener hears onLoaded with the bitmaps in url
     * order once all have arrived, or onFailed once as soon as one fails.
     */
    public static void loadBitmaps(final String[] urls, BitmapLoader loader, final BitmapLoadListener listener) {
        final Bitmap[] bitmaps = new Bitmap[urls.length];
        // One-element arrays act as mutable counters the anonymous listeners can change. Only
        // loader callbacks touch them, and those run on the main thread, so no lock is needed.
        final int[] remaining = {urls.length};
        final boolean[] failed = {false};
        // With no urls the listener hears onLoaded at once, on the caller's thread, with an empty
        // array.
        if (urls.length == 0) {
            listener.onLoaded(urls, bitmaps);
            return;
        }
        for (int i = 0; i < urls.length; i++) {
            final int index = i;
            loader.load(urls[i], new ImageLoadListener() {
                @Override
                public void onLoadFinished(String url, Bitmap bitmap) {
                    // After the first failure the other loads still run but their results are
                    // ignored, so onFailed is heard once and onLoaded never.
                    if (failed[0]) {
                        return;
                    }
                    if (bitmap == null) {
                        failed[0] = true;
                        listener.onFailed(urls);
                        return;
                    }
                    bitmaps[index] = bitmap;
                    // Counts down per bitmap that arrives: with 3 urls the third success brings
                    // remaining to 0 and fires onLoaded. Bitmaps are stored by index, so their
                    // order follows urls, not arrival.
                    if (--remaining[0] == 0) {
                        listener.onLoaded(urls, bitmaps);
                    }
                }
            });
        }
    }
}
