/*
 * Options that PageUtils.bindVideoView reads when it binds a video row. Callers fill the public
 * fields directly. The default width of -1 and the 16:9 ratio apply when a caller does not set
 * them.
 */
package com.elmetia.video.ui;

import android.view.View;

import com.elmetia.image.ImageBinder;
import com.elmetia.model.Topic;
import com.elmetia.model.VideoModel;

/**
 * What PageUtils.bindVideoView needs to show a video's thumbnail and play button in a row or a
 * topic: the container (holding the lanvotec_video_* views), its width (-1: a share of the body
 * width) and width/height ratio, the video and its topic, the loader of the thumbnail.
 */
public class VideoPlayOptions {
    public View container;
    public int width = -1;
    /**
     * Written as 16 / 9.0 so the division is done in floating point; 16 / 9 would be integer 1.
     */
    public double aspectRatio = 16 / 9.0;
    /** the container keeps its own width */
    public boolean wrapWidth;
    public Topic topic;
    public VideoModel video;
    public ImageBinder imageBinder;
    /** show the thumbnail at once, without fading it in */
    public boolean noFade;
    /** the video shows in a topic's detail page rather than in a list row */
    public boolean detailMode;
    /** the video may start by itself (a draft's own local video) */
    public boolean autoPlay;
}
