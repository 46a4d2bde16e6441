/*
 * Keeps a disk cache of images with one file per URL, named by BitmapUtil.toCacheKey plus
 * ".cache", under external storage when writable or else the app files directory. init must run
 * first: it sets the context, builds the cachedNames index from files already on disk and adds a
 * .nomedia file. Writers (writeStreamToCache, saveBitmap) add keys to the index, and readers check
 * it and drop entries whose file has vanished. The index is a list locked on itself; when it
 * reaches maxCacheCount, trimCache deletes its earliest entries on a background executor.
 */
package com.lanvotec.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.storage.JsonHolder;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ImageCache {
	
	/**
	 * Used to resolve the cache directory; replaced on each kt.activity.changed notification, and
	 * null until init runs.
	 */
	private static Context appContext;
	
	private static String rootDir = "/elmetia/images/";
	
	/**
	 * Cache keys believed present on disk, in insertion order; created by init, so any method that
	 * locks it needs init to have run.
	 */
	private static ArrayList<String> cachedNames;

	/**
	 * Appended to the storage root, giving a directory path that ends with "/".
	 */
	private static String cacheDir = rootDir + "image_cache/";
	
	/**
	 * Index size at which writeBitmapFile starts a trim.
	 */
	private static int maxCacheCount = 1000;

	/**
	 * Decodes the cached file for url, scaled to maxW/maxH by BitmapUtil.decodeFile, and syncs the
	 * index with the disk: a present file is added, a missing one removed. Returns null with no
	 * context, no file or any exception.
	 */
	public static Bitmap loadCachedImage(String url, final int maxW, final int maxH) {
		
		Bitmap bmp = null;
		KTLog.debug("KTImageCache", "loadCachedImage,url->" + url + ",maxW->" + maxW + ",maxH->" + maxH);
		if (rootDir == null) {
			return bmp;
		}
		String fileName = BitmapUtil.toCacheKey(url);
		KTLog.debug("KTImageCache", "loadCachedImage,fileName->" + fileName);
		if (appContext == null) {
			return bmp;
		}
		try {
			String filePath = new StringBuilder().append(getCacheDirectory(appContext))
					.append("/").append(fileName).append(".cache").toString();
			File file = new File(filePath);

			if (file.exists()) {
				synchronized (cachedNames) {
					if (!cachedNames.contains(fileName)) {
						cachedNames.add(fileName);
					}
				}
				bmp = BitmapUtil.decodeFile(file.toString(), maxW, maxH);
			} else {
				synchronized (cachedNames) {
					cachedNames.remove(fileName);
				}
			}
		} catch (Exception e) {
		}
		return bmp;
	}
	
	/**
	 * Returns a path only when the key is both indexed and on disk; a stale index entry is
	 * removed. A miss or error yields an empty string, not null.
	 */
	public static String getCachedPath(String url) {
		synchronized (cachedNames) {
			String fileName = BitmapUtil.toCacheKey(url);
			String filePath = "";
			try {
				if (rootDir == null) {
					return filePath;
				}
				if (null != cachedNames) {
					if (!cachedNames.contains(fileName)) {
						return filePath;
					} else {
						File file = new File(new StringBuilder().append(getCacheDirectory(appContext)).append(fileName).append(".cache").toString());
						if (!file.exists()) {
							cachedNames.remove(fileName);
							filePath = "";
						} else {
							filePath = file.toString();
						}
					}
				}
			} catch (Exception e) {
				KTLog.debug("KTImageCache", "isImageCached failed", e);
				filePath = "";
			}
			return filePath;
		}
	}

	/**
	 * Copies the stream into the cache file in 20480-byte chunks and returns its path, or null
	 * with no context, an uncreatable directory or an exception. On exception the partial file is
	 * deleted so no truncated image remains. inputStream is not closed here.
	 */
	public static String writeStreamToCache(String url, InputStream inputStream) {
		String cachePath = null;
		if (null != appContext) {
			String cacheFile = null;
			try {
				String fileName = BitmapUtil.toCacheKey(url);
				File dir = new File(getCacheDirectory(appContext));
				boolean isSucceed = true;
				if (!dir.exists()) {
					isSucceed = dir.mkdirs();
				}
				if (isSucceed) {
					cacheFile = dir + "/" + fileName + ".cache";
					FileOutputStream output = new FileOutputStream(cacheFile);
					byte[] byteBuffer = new byte[20480];
					int numBytesRead;
					while ((numBytesRead = inputStream.read(byteBuffer)) > 0) {
						output.write(byteBuffer, 0, numBytesRead);
					}
					output.close();
					// The key is indexed only after the file is written and closed, so readers
					// don't see a half-written entry.
					cachePath = cacheFile;
					synchronized (cachedNames) {
						if (!cachedNames.contains(fileName)) {
							cachedNames.add(fileName);
						}
					}
				}
			} catch (Exception e) {
				KTLog.debug("KTImageCache", "", e);
				if (!TextUtils.isEmpty(cacheFile)) {
					File file = new File(cacheFile);
					if (file.exists()) {
						file.delete();
					}
				}
			}
		}
		return cachePath;
	}

	
	public static void init(Context context) {
		appContext = context;
		// Follow the current activity so later cache operations use a live context.
		NotificationCenter.addObserver(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				if (data != null && data instanceof Notification) {
					Notification notification = (Notification) data;
					if (notification.hasName("kt.activity.changed")) {
						appContext = (Context) notification.obj;
					}
				}
			}
		}, "kt.activity.changed");

		if (rootDir == null) {
			return;
		}
		// Rebuild the index from disk: each "abc.cache" file contributes the key "abc"; other
		// files are ignored.
		cachedNames = new ArrayList<String>();
		boolean isCreateDirSuccess = true;
		String cachePath = getCacheDirectory(context);
		File dir = new File(cachePath);
		if (!dir.exists()) {
			isCreateDirSuccess = dir.mkdirs();
		} else {
			File[] filesList = dir.listFiles();
			for (File file : filesList) {
				String fileName = file.getName();
				if (fileName.endsWith(".cache")) {
					cachedNames.add(fileName.substring(0, fileName.length() - ".cache".length()));
				}
			}
		}
		if (isCreateDirSuccess) {
			// A .nomedia file keeps Android's media scanner from listing the cached images in
			// galleries.
			File nomedia = new File(dir + "/.nomedia");
			if (!nomedia.exists()) {
				try {
					FileOutputStream outputStream = new FileOutputStream(nomedia);
					outputStream.close();
				} catch (Exception e1) {
					KTLog.error("KTImageCache", "initImageCache failed", e1);
				}
			}
		}
	}
	
	/**
	 * Saves only when more than 20480 KB of heap is obtainable (maxMemory − totalMemory +
	 * freeMemory); otherwise the bitmap is silently skipped. E.g. max 256 MB, total 100 MB, free
	 * 10 MB gives 166 MB, so it saves.
	 */
	public static void saveBitmap(final String url, final Bitmap bitmap, boolean async) {

		Runtime runtime = Runtime.getRuntime();
		long totalFreeMem = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
		if (totalFreeMem / 1024 > 20480) {
			if (async) {
				int max = Math.max(bitmap.getHeight(), bitmap.getWidth());
				// http images with a side of at least 800 px go to the executor from
				// getExecutor(2), others to the default one. The queued task reads appContext when
				// it runs, not when queued.
				if (url.startsWith("http") && max >= 800) {
					try {
						BitmapUtil.getExecutor(2).execute(new Runnable() {
							@Override
							public void run() {
								writeBitmapFile(appContext, url, bitmap);
							}
						});
					} catch (Exception e) {
						KTLog.debug("KTImageCache", "", e);
					}
				} else {
					try {
						BitmapUtil.getExecutor().execute(new Runnable() {
							@Override
							public void run() {
								writeBitmapFile(appContext, url, bitmap);
							}
						});
					} catch (Exception e) {
						KTLog.debug("KTImageCache", "", e);
					}
				}
			} else {
				writeBitmapFile(appContext, url, bitmap);
			}
		}
	}

	/**
	 * The key is indexed before writing, so a second save of the same URL returns early. Saves as
	 * PNG; failures are recorded through JsonHolder.register, and the key stays indexed until a
	 * lookup finds the file missing.
	 */
	private static void writeBitmapFile(Context context, String url, final Bitmap bitmap) {

		if (rootDir == null) {
			return;
		}
		try {
			KTLog.debug("KTImageCache", "cacheImage,url->" + url);
			String fileName = BitmapUtil.toCacheKey(url);
			KTLog.debug("KTImageCache", "cacheImage,fileName->" + fileName);
			synchronized (cachedNames) {
				if (cachedNames.contains(fileName)) {
					return;
				}
				// The trim runs asynchronously, so the index can briefly exceed maxCacheCount.
				if (cachedNames.size() >= maxCacheCount) {
					trimCache(context);
				}
				cachedNames.add(fileName);
			}
			File dir = new File(getCacheDirectory(context));
			if (!dir.exists()) {
				dir.mkdirs();
			}
			String cacheFile = dir + "/" + fileName + ".cache";
			FileOutputStream cStream = new FileOutputStream(cacheFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, cStream);
			cStream.close();
		} catch (Exception ex) {
			JsonHolder.register(ImageCache.class, "Bitmap", "cache2File", "exception", url + ",bitmap=" + bitmap);
		}
	}

	// Deletes the oldest cached files in the background and drops them from the index.
	private static void trimCache(final Context context) {

		// Snapshot under the lock so the background task walks a stable copy while other threads
		// keep adding keys.
		final ArrayList<String> names = new ArrayList<String>();
		synchronized (cachedNames) {
			names.addAll(cachedNames);
		}
		try {
			BitmapUtil.getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					// Removes the first entries of the snapshot, at least 200: e.g. 1000 names
					// gives 200, 1250 gives 250.
					int deleteCount = Math.max(200, names.size() - 1000);
					ArrayList<String> deleteNames = new ArrayList<String>();
					for (int i = 0; i < deleteCount; i++) {
						String name = names.get(i);
						String cacheFile = getCacheDirectory(context) + name + ".cache";
						File file = new File(cacheFile);

						if (file.exists()) {
							boolean result = file.delete();
							if (result && KTLog.isEnabled()) {
								KTLog.debug("KTImageCache", "deleted cached file: " + cacheFile);
							}
						}
						// The name leaves the index whether or not its file existed.
						deleteNames.add(name);
					}
					synchronized (cachedNames) {
						for (String name : deleteNames) {
							cachedNames.remove(name);
						}
					}
				}
			});
		} catch (Exception e) {
			KTLog.debug("KTImageCache", "", e);
		}
	}

	/**
	 * External storage when SysUtils reports it writable, else the app's private files directory.
	 */
	private static String getCacheDirectory(Context context) {
		File base = SysUtils.canWriteExternalStorage(context) ? Environment.getExternalStorageDirectory() : context.getFilesDir();
		return base + cacheDir;
	}
}
