/*
 * Stand-in for a social network share plugin (the outside SNS SDKs cannot be had). Its
 * "postStatus" posts nothing anywhere: it hands the status (channel, title, description, link,
 * imagePath or image) to the receiver its caller gives through setReceiver, and fails when it has
 * none.
 */
package com.lanvotec.plugin.sns.share;

import android.content.Context;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.StandInSnsPlugin;

import java.util.HashMap;

public class KTPluginShare extends StandInSnsPlugin {
    public static final String NAME = "sns_share";

    /** Hears each status the plugin is asked to post. */
    public interface Receiver {
        void onStatus(HashMap<String, Object> status);
    }

    private static Receiver receiver;

    /**
     * Who the next statuses go to; null makes sharing fail.
     */
    public static synchronized void setReceiver(Receiver statusReceiver) {
        receiver = statusReceiver;
    }

    public KTPluginShare() {
        super(NAME, "Share", 0xFF2E9E44);
    }

    @Override
    public Object property(Context context, String key) {
        // the channel takes the picture as a URL
        return "image.path.type".equals(key) ? "url" : super.property(context, key);
    }

    public void postStatus(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        Receiver to;
        synchronized (KTPluginShare.class) {
            to = receiver;
        }
        if (to != null) {
            to.onStatus(params);
            callback.onSucceed(params);
        } else {
            callback.onFailed(new KTPluginError(11005, "share failed", "no one to share with", null, null));
        }
    }
}
