/*
 * Stand-in for a social network sign-in plugin (the outside SNS SDKs cannot be had). It signs in
 * the user its caller gives it through setUser, and refuses when it has none. It shares nothing.
 */
package com.lanvotec.plugin.sns.signin;

import android.content.Context;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.StandInSnsPlugin;

import java.util.HashMap;

public class KTPluginSignIn extends StandInSnsPlugin {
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

    public KTPluginSignIn() {
        super(NAME, "SNS", 0xFF3B5998);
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
