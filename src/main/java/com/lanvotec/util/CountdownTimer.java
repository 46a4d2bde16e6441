/*
 * Drives the countdown with one Runnable that is reposted on a main-looper Handler, so every
 * listener call runs on the main thread. remaining starts at seconds and drops by interval on each
 * run until it reaches zero or below.
 */
package com.lanvotec.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts down from a number of seconds on the main thread, ticking every interval seconds:
 * onStart, onTick(secondsLeft) at each step, then onFinish at zero. stop() ends it without
 * onFinish.
 */
public class CountdownTimer {

    public interface Listener {
        void onStart(CountdownTimer timer);

        void onTick(CountdownTimer timer, int seconds);

        void onFinish(CountdownTimer timer);
    }

    private final int seconds;
    private final int interval;
    private int remaining;
    private boolean running;
    private Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Trace for seconds 10 and interval 3: ticks report 7, 4 and 1. The next run takes remaining
     * to -2 and fires onFinish, 12 seconds after start.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            remaining -= interval;
            if (remaining <= 0) {
                running = false;
                if (listener != null) {
                    listener.onFinish(CountdownTimer.this);
                }
            } else {
                if (listener != null) {
                    listener.onTick(CountdownTimer.this, remaining);
                }
                handler.postDelayed(this, interval * 1000L);
            }
        }
    };

    public CountdownTimer(int seconds, int interval) {
        this.seconds = seconds;
        // An interval below 1 is raised to 1 second, which keeps both the step and the repost
        // delay positive.
        this.interval = Math.max(1, interval);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        // Removing any pending tick first lets start() restart a running timer without two tick
        // chains running at once.
        handler.removeCallbacks(tick);
        remaining = seconds;
        running = true;
        if (listener != null) {
            listener.onStart(this);
        }
        // The first tick comes one interval after onStart. Even seconds = 0 waits one interval
        // before onFinish, because remaining only drops to -1 inside tick.
        handler.postDelayed(tick, interval * 1000L);
    }

    public void stop() {
        handler.removeCallbacks(tick);
        running = false;
    }
}
