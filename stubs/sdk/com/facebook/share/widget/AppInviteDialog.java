// Stand-in for the Facebook Android SDK's AppInviteDialog: a(Activity, content) = show,
// e() = canShow. There is no Facebook here: invites can be shown only for a signed-in user (a
// current access token); a shown invite is kept so its caller can see what the person was shown.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    private static AppInviteContent shown;

    public static boolean e() {
        // The real canShow does not require a signed-in user.
        return AccessToken.a() != null;
    }

    public static void a(Activity activity, AppInviteContent content) {
        if (e()) {
            shown = content;
        }
    }

    // The last invite shown, or null.
    public static AppInviteContent getShown() {
        return shown;
    }
}
