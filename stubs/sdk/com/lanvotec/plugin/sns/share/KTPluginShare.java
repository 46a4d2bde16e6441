/*
 * Stand-in for a social network share plugin (the outside SNS SDKs cannot be had). Its
 * "postStatus" posts nothing anywhere: it hands the status (channel, title, description, link,
 * imagePath or image) to the receiver its caller gives through setReceiver, and fails when it has
 * none.
 */
package com.lanvotec.plugin.sns.share;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;

import java.util.ArrayList;
import java.util.HashMap;

public class KTPluginShare extends KTPlugin {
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

    @Override
    public String getName(Context context) {
        return NAME;
    }

    @Override
    public String getCategory(Context context) {
        return "sns";
    }

    @Override
    public String getVersion(Context context) {
        return "1.0";
    }

    @Override
    public int getPriority(Context context) {
        return 1;
    }

    @Override
    public String localizedName(Context context) {
        return "Share";
    }

    @Override
    public ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> params) {
        return null;
    }

    @Override
    public void onCreate(Context context) {
    }

    @Override
    public Object property(Context context, String key) {
        if (key.startsWith("icon.")) {
            // placeholder art: a round green button
            ShapeDrawable icon = new ShapeDrawable(new OvalShape());
            icon.getPaint().setColor(0xFF2E9E44);
            icon.setIntrinsicWidth(96);
            icon.setIntrinsicHeight(96);
            return icon;
        }
        // the channel takes the picture as a URL
        return "image.path.type".equals(key) ? "url" : null;
    }

    public String region(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        return "All";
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
