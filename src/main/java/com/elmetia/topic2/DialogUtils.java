/*
 * Shows a DialogBuilder dialog on the lanvotec_dialog layout, with a positive button wired to the
 * caller's callback and an optional negative button. Both methods take the same steps in the same
 * order: set the message, set the title, add the buttons, then call show.
 */
package com.elmetia.topic2;

import android.content.Context;
import android.content.DialogInterface;

import com.elmetia.sdk.R;
import com.elmetia.widget.DialogBuilder;

/**
 * Builds dialogs on the lanvotec_dialog layout; an empty or null title or message is left off.
 */
public class DialogUtils {

	/**
	 * okLabelRes and cancelLabelRes are string resource ids resolved through ctx. cancelLabelRes
	 * is read only when showCancel is true, so any value may be passed otherwise.
	 */
	public static void showDialog(Context ctx, String title, String msg, int okLabelRes, int cancelLabelRes, DialogInterface.OnClickListener okCallback,
			boolean showCancel) {
		DialogBuilder builder = new DialogBuilder(ctx, R.layout.lanvotec_dialog);
		if (msg != null && msg.length() > 0) {
			builder.setMessage(msg);
		}
		if (title != null && title.length() > 0) {
			builder.setTitle(title);
		}
		builder.setPositiveButton(ctx.getString(okLabelRes), okCallback);
		if (showCancel) {
			// The negative button's listener is empty, so okCallback is the only caller code that
			// runs on a button press.
			builder.setNegativeButton(ctx.getString(cancelLabelRes), new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
		builder.show();
	}

	/**
	 * Takes the same steps as showDialog, but uses the fixed kt_confirm and kt_cancel labels
	 * instead of labels from the caller.
	 */
	public static void showConfirmDialog(Context ctx, String title, String msg, DialogInterface.OnClickListener okCallback, boolean showCancel) {
		DialogBuilder builder = new DialogBuilder(ctx, R.layout.lanvotec_dialog);
		if (msg != null && msg.length() > 0) {
			builder.setMessage(msg);
		}
		if (title != null && title.length() > 0) {
			builder.setTitle(title);
		}
		builder.setPositiveButton(ctx.getString(R.string.kt_confirm), okCallback);
		if (showCancel) {
			builder.setNegativeButton(ctx.getString(R.string.kt_cancel), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
		builder.show();
	}
	
}
