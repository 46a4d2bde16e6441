/*
 * Builds and hands out process-wide BitmapLoader instances in three size tiers: thumbnail, normal
 * and large. Each is created lazily on first request, with an in-memory cache sized from the free
 * heap and a fixed maximum image size. The loaders live in static fields, so every caller shares
 * the same one until releaseLargeCache or releaseAll nulls the field. After that, the next getter
 * call builds a fresh loader. The object returned by getInstance holds no state of its own.
 */
package com.elmetia.image2;

import android.os.Build;

import com.lanvotec.util.bitmap.BitmapLoader;
import com.lanvotec.util.bitmap.BitmapMemoryCache;
import com.elmetia.core.AppContext;
import com.elmetia.sdk.R;

public class BitmapCacheManager {

	private static BitmapCacheManager mInstance = null;

	/**
	 * Null means the tier has not been built yet or has been released; each getter rebuilds its
	 * tier from null.
	 */
	private static BitmapLoader thumbnailCache = null;
	private static BitmapLoader normalCache = null;
	private static BitmapLoader largeCache = null;
	private static BitmapLoader iconCache = null;

	private BitmapCacheManager() {

	}

	public static BitmapCacheManager getInstance() {
		if (mInstance == null) {
			mInstance = new BitmapCacheManager();
		}
		return mInstance;
	}

	public static BitmapLoader getThumbnailCache() {
		if (thumbnailCache == null) {
			thumbnailCache = new BitmapLoader();

			Runtime runtime = Runtime.getRuntime();
			// Heap still obtainable, in KB: the maximum heap minus the part in use (totalMemory
			// minus freeMemory).
			int memory = (int) ((runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / 1024);
			BitmapMemoryCache memCache;
			if (Build.VERSION.SDK_INT >= 12) {
				// 1/4 of the available memory (in kb)
				memory = memory / 4;
				// Example: max 65536 KB, total 32768 and free 8192 give 40960 available; a quarter
				// is 10240, and the one-eighth-of-max cap of 8192 wins.
				memory = (int) Math.min(runtime.maxMemory() / 1024 / 8, memory);
				memCache = new BitmapMemoryCache(memory);
			} else {
				// 10 ~ 150 bitmap
				memory = Math.min(150, Math.max(10, (memory / 1024) * 2));
				memCache = new BitmapMemoryCache(memory, memory);
			}
			thumbnailCache.setMemoryCache(memCache);
			thumbnailCache.setMaxImageSize(180, 180);
		}
		return thumbnailCache;
	}
	
	public static BitmapLoader getNormalCache()
	{
		if (normalCache == null) {
			normalCache = new BitmapLoader();

			BitmapMemoryCache memCache;
			if (Build.VERSION.SDK_INT >= 12) {
				// 1/2 of the available memory (in kb)
				Runtime runtime = Runtime.getRuntime();
				int memory = (int) ((runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / 1024);
				memory = memory / 2;
				// 1/8 of the max total memory (in kb)
				memory = (int) Math.min(runtime.maxMemory() / 1024 / 8, memory);
				memCache = new BitmapMemoryCache(memory);
			} else {
				// 3~6 bitmap
				memCache = new BitmapMemoryCache(3, 6);
			}
			normalCache.setMemoryCache(memCache);
			
			AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.lanvotec_bitmap_size_normal);
			normalCache.setMaxImageSize(480, 480);
		}
		return normalCache;
	}
	
	public static BitmapLoader getLargeCache() {
		if (largeCache == null) {
			largeCache = new BitmapLoader();

			BitmapMemoryCache memCache;
			if (Build.VERSION.SDK_INT >= 12) {
				// 1/1 of the available memory (in kb)
				Runtime runtime = Runtime.getRuntime();
				int memory = (int) ((runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / 1024);
				memory = memory / 1;
				// 8M
				memory = Math.min(memory, 8192);
				memCache = new BitmapMemoryCache(memory);
			} else {
				// 1~2 bitmap
				memCache = new BitmapMemoryCache(1, 2);
			}
			largeCache.setMemoryCache(memCache);
			
			AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.lanvotec_bitmap_size_large);
			largeCache.setMaxImageSize(1280, 1280);
		}
		return largeCache;
	}
	
	/**
	 * Frees only the large tier; the next getLargeCache call builds a new loader.
	 */
	public static void releaseLargeCache() {
		if (largeCache != null) {
			largeCache.release();
			largeCache = null;
		}
	}
	
	public static void releaseAll() {
		releaseLargeCache();
		if (normalCache != null) {
			normalCache.release();
			normalCache = null;
		}
		if (thumbnailCache != null) {
			thumbnailCache.release();
			thumbnailCache = null;
		}
		if (iconCache != null) {
			iconCache.release();
			iconCache = null;
		}
		mInstance = null;
	}
}
