/*
 * Stand-in for a social network sign-in plugin (the outside SNS SDKs cannot be had). It signs in
 * the user its caller gives it through setUser, and refuses when it has none. It shares nothing.
 */
package com.lanvotec.plugin.sns.signin;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;

import java.util.ArrayList;
import java.util.HashMap;

public class KTPluginSignIn extends KTPlugin {
    public static final String NAME = "sns_signin";

    private static KTSNSUser user;
    private static boolean authorized;

    /**
     * The user the next "authorize" signs in; null makes sign-in fail.
     */
    public static synchronized void setUser(KTSNSUser snsUser) {
        user = snsUser;
        authorized = false;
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
        return "SNS";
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
            // placeholder art: a round blue button
            ShapeDrawable icon = new ShapeDrawable(new OvalShape());
            icon.getPaint().setColor(0xFF3B5998);
            icon.setIntrinsicWidth(96);
            icon.setIntrinsicHeight(96);
            return icon;
        }
        return null;
    }

    public String region(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        return "All";
    }

    public void authorize(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        KTSNSUser signedIn;
        synchronized (KTPluginSignIn.class) {
            authorized = user != null;
            signedIn = user;
        }
        if (signedIn != null) {
            callback.onSucceed(new KTSNSAccount(signedIn));
        } else {
            callback.onFailed(new KTPluginError(11005, "authorize failed", "no user to sign in", null, null));
        }
    }

    public void requestUserInfo(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        KTSNSUser signedIn;
        synchronized (KTPluginSignIn.class) {
            signedIn = authorized ? user : null;
        }
        if (signedIn != null) {
            callback.onSucceed(signedIn);
        } else {
            callback.onFailed(new KTPluginError(11005, "not authorized", "no user signed in", null, null));
        }
    }

    public void clearAuthorization(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        synchronized (KTPluginSignIn.class) {
            authorized = false;
        }
    }
}
