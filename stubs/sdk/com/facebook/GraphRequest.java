// Stand-in for the Facebook Android SDK's GraphRequest (j() = executeAsync). There is no Graph API
// here: a request answers, on the main thread, from the user given to the LoginManager stand-in,
// and only for that user's current access token. "me" gives the user's fields; a friend list is
// empty. Anything else, or another token, gets an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    /**
     * Parameters and httpMethod are ignored, so the answer depends only on the token and path,
     * unlike the real request, which sends both to the Graph API.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.jsonObject, response);
            }
        });
    }

    /**
     * Returns nothing, where the real executeAsync returns the running task.
     */
    public void j() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onCompleted(answer());
            }
        });
    }

    private GraphResponse answer() {
        JSONObject me = LoginManager.c().userFor(accessToken);
        if (me == null) {
            return new GraphResponse(null, "invalid access token");
        }
        try {
            if ("me".equals(graphPath)) {
                return new GraphResponse(new JSONObject(me.toString()), null);
            }
            if (graphPath.equals("/" + me.getString("id") + "/friendlists")) {
                return new GraphResponse(new JSONObject().put("data", new JSONArray()), null);
            }
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
        return new GraphResponse(null, "unknown path " + graphPath);
    }
}
