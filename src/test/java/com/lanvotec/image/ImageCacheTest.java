/*
 * Checks that ImageCache, initialised while external storage reads as removed, stores a PNG
 * fetched from a stream under a file path and later decodes it scaled to fit the requested bounds.
 */
package com.lanvotec.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {

    @Test
    public void readsBackWhatItStoredWithoutExternalStorage() {
        // Set before init, so the cache is set up while external storage reports removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Context context = RuntimeEnvironment.getApplication();
        ImageCache.init(context);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 64x32 image encoded as PNG in memory; NATIVE graphics mode makes compress produce
        // real, decodable PNG bytes.
        Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String url = "http://images.test/a.png";

        String path = ImageCache.writeStreamToCache(url, new ByteArrayInputStream(png.toByteArray()));
        Bitmap bitmap = ImageCache.loadCachedImage(url, 32, 32);

        assertNotNull(bitmap);
        // Asked for at most 32x32, the 64x32 image comes back as 32x16: the 2:1 shape is kept and
        // the width is the limiting side.
        assertEquals(32, bitmap.getWidth());
        assertEquals(16, bitmap.getHeight());
        // getCachedPath for the same URL gives the path writeStreamToCache returned.
        assertEquals(path, ImageCache.getCachedPath(url));
    }
}
