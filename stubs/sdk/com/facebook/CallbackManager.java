// Stand-in for the Facebook Android SDK's CallbackManager (Factory.a() = Factory.create()). The
// login and share screens answer through the host's onActivityResult; the manager hands each
// result to the callback registered for its request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;

public class CallbackManager {
    public interface ResultCallback {
        void onActivityResult(int resultCode, Intent data);
    }

    public static class Factory {
        public static CallbackManager a() {
            return new CallbackManager();
        }
    }

    private final HashMap<Integer, ResultCallback> callbacks = new HashMap<Integer, ResultCallback>();

    public void registerCallback(int requestCode, ResultCallback callback) {
        callbacks.put(requestCode, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultCallback callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }
}
