/*
 * Provides a base for untitled, full-screen dialogs with a transparent background and fade
 * animations that the user cannot cancel. On construction a dialog registers itself with
 * OverlayController as the host, and dismiss clears that host before the window goes away.
 * setContent installs the given view as the dialog's content. The class is abstract, so a subclass
 * has to supply the rest of ContentView, such as onClose.
 */
package com.elmetia.core.ui;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.elmetia.sdk.R;

/**
 * Dialog
 */
@TargetApi(8)
public abstract class BaseDialog extends Dialog implements ContentView {

    public BaseDialog(Context context) {
        super(context);

        Window window = getWindow();
        // Android requires requestFeature to be called before any content view is set, which is
        // why it is called here in the constructor rather than later.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        // A transparent window background means only the content view supplied through setContent
        // is visible.
        Drawable dw = new ColorDrawable(Color.TRANSPARENT);
        window.setBackgroundDrawable(dw);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // With the dialog not cancelable, the back key and outside touches do not dismiss it on
        // their own.
        setCancelable(false);

        // The host is registered when the dialog is built, not when it is shown. As a result
        // OverlayController refers to this dialog even before it appears.
        OverlayController.setHost(this);

        window.setWindowAnimations(R.style.kt_fade_animation);
    }

    @Override
    public void setContent(View view) {
        setContentView(view);

    }

    @Override
    public void dismiss() {
        // Clears the host before calling super, so OverlayController no longer refers to a dialog
        // that is going away.
        OverlayController.setHost(null);
        super.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This listener does nothing, and it replaces any dismiss listener set before onCreate
        // ran.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

}
