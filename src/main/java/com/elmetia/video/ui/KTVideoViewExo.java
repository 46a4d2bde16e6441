/*
 * Wraps one android.media.MediaPlayer in a TextureView and drives it through the VideoPlayer
 * interface. Two flags, preparing and prepared, track where the current player is; a start or seek
 * that comes too early is recorded and then replayed by onPlayerPrepared. Every public method that
 * touches the player synchronizes on the view, and so does the error listener. Callbacks from a
 * player that has since been replaced are ignored by comparing it with mediaPlayer. The Surface
 * comes from the texture listener and is attached either when it appears or when a player is
 * created, whichever happens later.
 */
package com.elmetia.video.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.lanvotec.util.KTLog;

/**
 * The video surface of the player and signature pages: a TextureView showing an
 * android.media.MediaPlayer. setVideoURI opens the source and prepares it in the background;
 * start() and seekTo() called before the player is prepared are applied once it is. stop() keeps
 * the source, so prepare() or start() play it again; release() drops the player. The view keeps
 * the video's aspect ratio inside the space it is given. Positions and durations are in ms; they
 * are 0 while nothing is prepared.
 */
public class KTVideoViewExo extends TextureView implements VideoPlayer, TextureView.SurfaceTextureListener {

    private static final String TAG = "KTVideoViewExo";

    /**
     * Replaced on every openVideo and null after release. All callbacks compare against it to drop
     * events from an old player.
     */
    private MediaPlayer mediaPlayer;
    private Uri uri;
    private Surface surface;
    /**
     * Read into a local before it is called, so a concurrent reset of the listener cannot null it
     * between the check and the call.
     */
    private MediaPlayer.OnCompletionListener completionListener;

    /** the player is prepared (or started, paused, completed) */
    private volatile boolean prepared;
    /** prepareAsync was called and onPrepared has not come yet */
    private boolean preparing;
    /**
     * Set by start before the player is prepared, and cleared by pause, stop, setVideoURI and by
     * onPlayerPrepared once it has started.
     */
    private boolean startWhenPrepared;
    /** a seek asked for before the player was prepared, -1 for none */
    private int pendingSeek = -1;
    /**
     * Written from the player's buffering callback without the lock, hence volatile.
     */
    private volatile int bufferPercent;
    private int videoWidth;
    private int videoHeight;

    public KTVideoViewExo(Context context) {
        super(context);
        init();
    }

    public KTVideoViewExo(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KTVideoViewExo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setSurfaceTextureListener(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public synchronized void setVideoURI(Uri uri) {
        this.uri = uri;
        // A new source drops any seek or start that was requested for the old one.
        pendingSeek = -1;
        startWhenPrepared = false;
        openVideo();
    }

    /**
     * A new player for the current uri, prepared in the background; the old one is released.
     */
    private void openVideo() {
        // The previous player is reset and released before the new one exists, so two players
        // never hold the surface at once.
        releasePlayer();
        if (uri == null) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onPlayerPrepared(mp);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Errors also reach this path, because onError returns false.
                MediaPlayer.OnCompletionListener listener = completionListener;
                if (listener != null) {
                    listener.onCompletion(mp);
                }
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferPercent = percent;
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // Written from the player callback. requestLayout then lets onMeasure fit the new
                // aspect ratio.
                videoWidth = width;
                videoHeight = height;
                requestLayout();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                KTLog.error(TAG, "playback error " + what + "/" + extra + " for " + uri);
                synchronized (KTVideoViewExo.this) {
                    // Only the current player changes the state flags; an error from an old player
                    // is just logged.
                    if (mp == mediaPlayer) {
                        prepared = false;
                        preparing = false;
                    }
                }
                // false: the player then reports completion, as it does without an error listener
                return false;
            }
        });
        // Assigned before prepareAsync, so onPlayerPrepared's identity check matches this player.
        mediaPlayer = player;
        try {
            player.setDataSource(getContext(), uri);
            if (surface != null) {
                player.setSurface(surface);
            }
            player.setScreenOnWhilePlaying(true);
            // Set before prepareAsync so that start, called during preparation, does not prepare a
            // second time.
            preparing = true;
            player.prepareAsync();
        } catch (Exception e) {
            KTLog.error(TAG, "cannot open " + uri, e);
            // The failed player stays in mediaPlayer with both flags false. A later prepare call
            // gets IllegalStateException from it and then reopens.
            preparing = false;
        }
    }

    private synchronized void onPlayerPrepared(MediaPlayer mp) {
        // A prepared callback from a player that has already been replaced is ignored.
        if (mp != mediaPlayer) {
            return;
        }
        preparing = false;
        prepared = true;
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        requestLayout();
        // The seek is applied before start, so playback begins at the requested position.
        if (pendingSeek >= 0) {
            mp.seekTo(pendingSeek);
            pendingSeek = -1;
        }
        if (startWhenPrepared) {
            startWhenPrepared = false;
            mp.start();
        }
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    @Override
    public synchronized void start() {
        // When the player is not prepared, the start is remembered, and a preparation is begun if
        // none is running yet. This is how start works after stop.
        if (prepared && mediaPlayer != null) {
            mediaPlayer.start();
        } else {
            startWhenPrepared = true;
            // preparing guards against a second prepareAsync, which MediaPlayer rejects.
            if (!preparing) {
                prepare();
            }
        }
    }

    /**
     * Prepares the current source again (after stop(), or when nothing was opened yet).
     */
    @Override
    public synchronized void prepare() {
        // A no-op while prepared or preparing, so repeated calls are harmless.
        if (prepared || preparing) {
            return;
        }
        // After stop the same player can be prepared again. When there is no player, or it is in a
        // state that refuses prepareAsync, a fresh one is opened below.
        if (mediaPlayer != null) {
            try {
                preparing = true;
                mediaPlayer.prepareAsync();
                return;
            } catch (IllegalStateException e) {
                preparing = false;
                KTLog.error(TAG, "prepare in a wrong state, reopening", e);
            }
        }
        // a pending seek and start stay for the new player
        openVideo();
    }

    @Override
    public synchronized void pause() {
        // A pending start is cancelled, so preparation completes without playing.
        startWhenPrepared = false;
        if (prepared && mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public synchronized void stop() {
        startWhenPrepared = false;
        // MediaPlayer.stop is only called in states that allow it; anything thrown there is
        // logged.
        if (mediaPlayer != null && (prepared || preparing)) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                KTLog.error(TAG, "stop", e);
            }
        }
        // Both flags are cleared, so position and duration read 0 and the next start prepares
        // again.
        prepared = false;
        preparing = false;
    }

    @Override
    public synchronized void release() {
        releasePlayer();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            // reset comes before release. bufferPercent is also set back to 0 below, so
            // getBufferdPosition starts over for the next source.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        preparing = false;
        bufferPercent = 0;
    }

    @Override
    public synchronized long getDuration() {
        if (prepared && mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public synchronized long getCurrentPosition() {
        if (prepared && mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public synchronized void seekTo(int milliseconds) {
        if (prepared && mediaPlayer != null) {
            mediaPlayer.seekTo(milliseconds);
        } else {
            pendingSeek = milliseconds;
        }
    }

    /**
     * The part of the video the player has buffered, from its last buffering percentage.
     */
    @Override
    public synchronized long getBufferdPosition() {
        // Example: a duration of 120000 ms at 25% gives 30000. When not prepared the duration is
        // 0, so the result is 0.
        return getDuration() * bufferPercent / 100;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Fits the video's aspect ratio into the space given, as android.widget.VideoView does.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize uses the video size only when the spec is UNSPECIFIED; otherwise it takes
        // the size the parent offers.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Cross-multiplied to compare the aspect ratios without floating point. Example: a
            // 1920x1080 video in 1080x1080 is wider, so height becomes 1080*1080/1920 = 607.
            if (videoWidth * height > width * videoHeight) {
                // When the video is wider, the width stays and the height shrinks. In the else
                // branch the height stays and the width shrinks, and equal ratios keep both.
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public synchronized void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // If no player exists yet, openVideo attaches this surface later.
        surface = new Surface(texture);
        // An existing player gets the surface now, covering a player created before the texture
        // was ready.
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public synchronized boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // The player is detached before the surface is released, so it never draws into a released
        // surface.
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
