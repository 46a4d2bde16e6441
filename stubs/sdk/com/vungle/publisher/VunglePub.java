// Stand-in for the Vungle publisher SDK (3.x/4.x) VunglePub. There is no ad network here: it has no
// ad to fill until its caller (a test or the example) gives one with giveAd. A given ad, once
// played, is watched to the end and then used up. Listener calls come on the main thread.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VunglePub {
    private static final VunglePub instance = new VunglePub();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new ArrayList<EventListener>();
    private String appId;
    private boolean adReady;

    public static VunglePub getInstance() {
        return instance;
    }

    public void init(Context context, String appId) {
        this.appId = appId;
    }

    public void setEventListeners(EventListener... eventListeners) {
        listeners.clear();
        listeners.addAll(Arrays.asList(eventListeners));
    }

    public void clearEventListeners() {
        listeners.clear();
    }

    // The caller fills the stand-in with one ad.
    public void giveAd() {
        adReady = true;
        handler.post(new Runnable() {
            public void run() {
                for (EventListener listener : new ArrayList<EventListener>(listeners)) {
                    listener.onAdPlayableChanged(true);
                }
            }
        });
    }

    public boolean isAdPlayable() {
        return appId != null && adReady;
    }

    /**
     * Shows no ad screen: in one post, a playable ad is reported as started, unplayable and fully
     * watched.
     */
    public void playAd() {
        if (!isAdPlayable()) {
            handler.post(new Runnable() {
                public void run() {
                    for (EventListener listener : new ArrayList<EventListener>(listeners)) {
                        listener.onAdUnavailable("no ad to play");
                    }
                }
            });
            return;
        }
        adReady = false;
        handler.post(new Runnable() {
            public void run() {
                for (EventListener listener : new ArrayList<EventListener>(listeners)) {
                    listener.onAdStart();
                    listener.onAdPlayableChanged(false);
                    listener.onAdEnd(true, false);
                }
            }
        });
    }

    /**
     * Empty, unlike the SDK's onPause and onResume, which pass the activity's lifecycle on.
     */
    public void onPause() {
    }

    public void onResume() {
    }
}
