/*
 * Dialog that closes itself when a "kt.dismiss" notification arrives through NotificationCenter
 * and posts that same notification when it leaves the window, so registered dialogs of this type
 * close together. Back presses pop a page from the shared ExpressionPanel instead of dismissing.
 */
package com.elmetia.core.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KeyboardUtils;
import com.elmetia.widget.ExpressionPanel;

import java.util.Observable;
import java.util.Observer;

public class ObserverDialog extends BaseDialog implements Observer {
	private ExpressionPanel flipper;

	public ObserverDialog(Context context, ExpressionPanel flipper) {
		super(context);
		this.flipper = flipper;
	}

	@Override
	public void onClose(Context context) {
		KeyboardUtils.hideKeyboard(getWindow().getDecorView());
	}

	@Override
	public void onBackPressed() {
		flipper.popPage(this.getContext());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotificationCenter.addObserver(this, "kt.dismiss");
		this.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		NotificationCenter.postByName("kt.dismiss");
	}

	@Override
	public void update(Observable o, Object arg) {
		if (arg != null && arg instanceof Notification) {
			Notification nti = (Notification) arg;
			if (nti.hasName("kt.dismiss")) {
				// The observer is removed before dismiss, so the post from this dialog's own
				// onDetachedFromWindow does not reach it again.
				NotificationCenter.removeObserver(this);
				this.onClose(null);
				this.dismiss();
			}
		}
	}
}
