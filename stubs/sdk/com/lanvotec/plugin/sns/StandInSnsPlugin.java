/*
 * Stand-in base of the social network plugins (the outside SNS SDKs cannot be had): what the plugin
 * registry asks of each, with a plain round button in the plugin's colour as its icon.
 */
package com.lanvotec.plugin.sns;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class StandInSnsPlugin extends KTPlugin {
    private final String name;
    private final String label;
    private final int color;

    protected StandInSnsPlugin(String name, String label, int color) {
        this.name = name;
        this.label = label;
        this.color = color;
    }

    @Override
    public String getName(Context context) {
        return name;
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
        return label;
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
            // placeholder art: a round button in the plugin's colour
            ShapeDrawable icon = new ShapeDrawable(new OvalShape());
            icon.getPaint().setColor(color);
            icon.setIntrinsicWidth(96);
            icon.setIntrinsicHeight(96);
            return icon;
        }
        return null;
    }

    public String region(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        return "All";
    }
}
