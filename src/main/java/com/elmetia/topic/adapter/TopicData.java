/*
 * Read-only post or reply model that UserTopicAdapter renders: optional parent, heading, content,
 * image strings, author, a time it multiplies by 1000, video, removed flag.
 */
package com.elmetia.topic.adapter;

import com.elmetia.core.Identifiable;
import com.elmetia.model.UserModel;
import com.elmetia.model.VideoModel;

import java.util.List;

/**
 * 主题帖子数据
 */
public interface TopicData extends Identifiable {
    TopicData getParent();

    String getHeading();

    CharSequence getContent();

    List<String> getImages();

    UserModel getUser();

    long getTime();

    VideoModel getVideo();

    boolean isRemoved();

}
