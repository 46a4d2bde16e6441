package com.elmetia.video.ui;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

/**
 * Playback surface used by the signature page. Positions and durations are in milliseconds, and
 * seekTo takes an int while the getters return long.
 */
public interface VideoPlayer {

	/**
	 * Sets the video uri to play
	 * @param uri  video uri
	 */
	public void setVideoURI(Uri uri);

	/**
	 * Set media player complete listener
	 * @param listener
	 */
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

	/**
	 * Starts the video player
	 */
	public void start();

	/**
	 * Prepares playing
	 */
	public void prepare();

	/**
	 * Pauses play
	 */
	public void pause();

	/**
	 * Stops the video
	 */
	public void stop();

	/**
	 * Releases the video and associated resources.
	 */
	public void release();

	/**
	 * Gets the video duration in millisecond.
	 * @return Video duration
	 */
	public long getDuration();

	/**
	 * Gets the video position from where the video is being played.
	 * @return The position in milliseconds
	 */
	public long getCurrentPosition();

	/**
	 * Sets the video position from where the video will be played.
	 * @param milliseconds The position in milliseconds
	 */
	public void seekTo(int milliseconds);

	/**
	 * Gets the buffered video position in millisecond.
	 * @return Buffered position
	 */
	public long getBufferdPosition();

	/**
	 * Gets the video player view.
	 *
	 * @return The video view holder
	 */
	public View getView();

}
