// Stand-in for the Facebook Android SDK's LoginManager: c() = getInstance,
// a(Activity, permissions) = logInWithReadPermissions. There is no Facebook here: the login screen
// signs in the user that its caller (a test or the example) gave with giveUser, and refuses (an
// error) when it has none. Like the real screen, it answers when the host forwards its activity
// result for LOGIN_REQUEST_CODE: RESULT_CANCELED is the person backing out.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 64206;

    private static final LoginManager instance = new LoginManager();

    private String applicationId;
    private JSONObject user;
    private boolean loginPending;

    public static LoginManager c() {
        return instance;
    }

    // The Facebook account the stand-in signs in: its Graph "me" fields (id, name, ...).
    public void giveUser(String applicationId, JSONObject me) {
        this.applicationId = applicationId;
        this.user = me;
    }

    // The given user's "me" fields, for requests made with that user's current token.
    public JSONObject userFor(AccessToken accessToken) {
        if (user == null || accessToken == null || accessToken != AccessToken.a()
                || !user.optString("id").equals(accessToken.i())) {
            return null;
        }
        return user;
    }

    public void a(Activity activity, Collection<String> permissions) {
        // The activity and permissions are ignored and no screen starts: the login only waits for
        // the host to forward a result, where the real call launches the Facebook login activity.
        loginPending = true;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultCallback() {
            public void onActivityResult(int resultCode, Intent data) {
                if (!loginPending) {
                    return;
                }
                loginPending = false;
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (user == null) {
                    callback.onError(new FacebookException("no Facebook user to sign in"));
                } else {
                    AccessToken token = new AccessToken(applicationId, user.optString("id"));
                    AccessToken.setCurrentAccessToken(token);
                    Profile.setCurrentProfile(new Profile(user.optString("id"), user.optString("name")));
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }
}
