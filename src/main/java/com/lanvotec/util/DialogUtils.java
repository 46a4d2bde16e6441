/*
 * Protects dialog dismissal against a host Activity that is already going away.
 */
package com.lanvotec.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

public class DialogUtils {

    /**
     * Dismisses a showing dialog unless its Activity is already finishing or destroyed (dismissing
     * then would throw, since the window is gone).
     */
    public static void dismiss(Dialog dialog) {
        // A null or hidden dialog is ignored, so the method can be called again after the dialog
        // is gone.
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        Context context = dialog.getContext();
        // Unwraps ContextThemeWrapper and similar wrappers until it finds an Activity or a context
        // that is not a wrapper. A dialog with no Activity underneath is dismissed without the
        // lifecycle check.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity
                && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
            return;
        }
        dialog.dismiss();
    }
}
