/*
 * Hosts a MainTabController's frame in a dialog. The constructor registers the dialog as the
 * controller's content view, which places the frame inside it, and back presses are passed to the
 * controller. When the controller is destroyed it calls onClose, which dismisses the dialog, drops
 * the controller, and posts the window-closed and login-dismiss notifications.
 */
package com.elmetia.core.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.DialogUtils;

public class WindowDialog extends BaseDialog {

    private MainTabController controller;

    public WindowDialog(Context context, MainTabController c) {
        super(context);
        controller = c;
        controller.setContentView(this);
    }

    @Override
    public void onClose(Context context) {
        DialogUtils.dismiss(this);
        controller = null;
        NotificationCenter.postByName("elmetia.window.closed");
        NotificationCenter.postByName("kt.login.dismiss");
    }

    @Override
    public void onBackPressed() {
        controller.onBackPressed(getContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }
}
