/*
 * Runs tasks in the background on one lazily created worker thread; at most 15 tasks wait in the
 * queue, and any further task is rejected with RejectedExecutionException.
 */
package com.elmetia.qiniu.android.utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AsyncRun {
	private static ThreadPoolExecutor executor;

	public static void execute(Runnable runnable) {
		if (executor == null) {
			executor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS,
					new ArrayBlockingQueue<Runnable>(15));
		}
		executor.execute(runnable);
	}
}
