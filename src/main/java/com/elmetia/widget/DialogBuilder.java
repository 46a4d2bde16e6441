/*
 * Wraps one title-less Dialog whose content comes from the given layout. The constructor looks up
 * the four views by fixed ids, so a layout that lacks one fails as soon as that view is used. Each
 * setter changes those views in place and returns the same builder for chaining. The resource-id
 * overloads only resolve the string through the dialog's context and pass it to the String form.
 * show displays that single dialog and returns it, so a second show reuses the same views.
 */
package com.elmetia.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elmetia.sdk.R;

/**
 * Builds a small dialog from a layout holding the views lanvotec_dialog_title, _message, _positive
 * and _negative; a button without a listener stays hidden. Either button closes the dialog.
 */
public class DialogBuilder {

    private final Dialog dialog;
    private final TextView title;
    private final TextView message;

    public DialogBuilder(Context context, int layoutRes) {
        dialog = new Dialog(context);
        // Must come before setContentView; the platform rejects window feature requests once
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutRes);
        title = (TextView) dialog.findViewById(R.id.lanvotec_dialog_title);
        message = (TextView) dialog.findViewById(R.id.lanvotec_dialog_message);
        // The title and both buttons start hidden and only their setters reveal them, while the
        // message view keeps whatever visibility the layout gives it even if setMessage is never
        // called.
        title.setVisibility(View.GONE);
        dialog.findViewById(R.id.lanvotec_dialog_positive).setVisibility(View.GONE);
        dialog.findViewById(R.id.lanvotec_dialog_negative).setVisibility(View.GONE);
    }

    public DialogBuilder setTitle(int resId) {
        return setTitle(dialog.getContext().getString(resId));
    }

    public DialogBuilder setTitle(String text) {
        title.setText(text);
        title.setVisibility(View.VISIBLE);
        return this;
    }

    public DialogBuilder setMessage(int resId) {
        return setMessage(dialog.getContext().getString(resId));
    }

    public DialogBuilder setMessage(String text) {
        message.setText(text);
        return this;
    }

    public DialogBuilder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
        return setPositiveButton(dialog.getContext().getString(resId), listener);
    }

    public DialogBuilder setPositiveButton(String label, DialogInterface.OnClickListener listener) {
        setButton(R.id.lanvotec_dialog_positive, label, listener, DialogInterface.BUTTON_POSITIVE);
        return this;
    }

    public DialogBuilder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
        return setNegativeButton(dialog.getContext().getString(resId), listener);
    }

    public DialogBuilder setNegativeButton(String label, DialogInterface.OnClickListener listener) {
        setButton(R.id.lanvotec_dialog_negative, label, listener, DialogInterface.BUTTON_NEGATIVE);
        return this;
    }

    /**
     * which is BUTTON_POSITIVE or BUTTON_NEGATIVE and is handed back to the listener, so one
     * listener can serve both buttons; calling a setter again replaces the label and the click
     * handler.
     */
    private void setButton(int id, String label, final DialogInterface.OnClickListener listener, final int which) {
        TextView button = (TextView) dialog.findViewById(id);
        button.setText(label);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the listener runs, so a null listener still gives a button that
                // just closes the dialog.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        });
    }

    public Dialog show() {
        dialog.show();
        return dialog;
    }
}
