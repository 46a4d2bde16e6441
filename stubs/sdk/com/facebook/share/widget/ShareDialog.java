// Stand-in for the Facebook Android SDK's ShareDialog: a(content) = canShow, b(content) = show.
// There is no Facebook here: the share screen answers when the host forwards its activity result
// for SHARE_REQUEST_CODE. It shares for a signed-in user (a current access token) and refuses
// (an error) when nobody is signed in; RESULT_CANCELED is the person backing out.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public static final int SHARE_REQUEST_CODE = 64207;

    private ShareLinkContent pending;

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(SHARE_REQUEST_CODE, new CallbackManager.ResultCallback() {
            public void onActivityResult(int resultCode, Intent data) {
                if (pending == null) {
                    return;
                }
                pending = null;
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (AccessToken.a() == null) {
                    callback.onError(new FacebookException("nobody is signed in to share"));
                } else {
                    callback.onSuccess(new Sharer.Result());
                }
            }
        });
    }

    public boolean a(ShareLinkContent content) {
        return content.url != null;
    }

    public void b(ShareLinkContent content) {
        // Nothing is shown: the content waits for the host to forward a result, where the real
        // show launches the share screen.
        pending = content;
    }
}
