/*
 * Base for social platform agents: init stores the Activity, and all platform work (login, user
 * info, share, invite, app keys) is abstract. login, fetchUserInfo and share report through a
 * SocialCallback, while getLoginResult and getUserInfo return a SocialResult directly.
 */
package com.ralbeFen;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

/**
 * Base of the social agents (login, share, invite, user info on one platform). init keeps the
 * game's Activity; the host forwards its activity results to onActivityResult.
 */
public abstract class BaseSocialAgent {
    /**
     * Null until init has run; subclasses read it directly.
     */
    protected Activity activity;

    public void init(Activity act, Runnable runnable) {
        activity = act;
    }

    public abstract int getType();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void login(SocialCallback callback);

    public abstract void logout();

    public abstract boolean isLoggedIn();

    public abstract SocialResult getLoginResult();

    public abstract void fetchUserInfo(SocialCallback callback);

    public abstract SocialResult getUserInfo();

    public abstract boolean supportsShare();

    /**
     * Share details arrive as string key/value pairs, with the outcome reported to the callback.
     */
    public abstract void share(HashMap<String, String> shareInfo, SocialCallback callback);

    public abstract boolean supportsInvite();

    /**
     * Returns a boxed Boolean, unlike the other checks, so callers must allow for null.
     */
    public abstract Boolean canShowInvite();

    public abstract void invite(HashMap<String, String> shareInfo);

    public abstract HashMap<String, String> getAppKeys();

    public abstract String getAppId();
}
