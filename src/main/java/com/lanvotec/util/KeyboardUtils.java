/*
 * Wraps InputMethodManager calls that hide, show or toggle the soft keyboard, or focus a view
 * before showing it. Each method fetches the manager from the view's context or the given context
 * and does nothing when it is missing.
 */
package com.lanvotec.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helpers.
 */
public class KeyboardUtils {

    private static InputMethodManager imm(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /** Hides the soft keyboard from the window that holds view. */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = imm(view.getContext());
        if (imm != null) {
            // The view serves only to find its window token, so any view attached to the same
            // window hides the keyboard equally.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Shows the soft keyboard for view. */
    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = imm(view.getContext());
        if (imm != null) {
            // SHOW_IMPLICIT is only a hint; the system may decline to show the keyboard, for
            // example when the view does not hold focus.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Shows the soft keyboard when it is hidden and hides it when it is shown. */
    public static void toggleKeyboard(Context context) {
        InputMethodManager imm = imm(context);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /** Gives view the focus and opens the keyboard for it. */
    public static void requestFocus(View view) {
        if (view == null) {
            return;
        }
        // Both focusable flags are set first because requestFocus fails on a view that is not
        // focusable in touch mode, and showSoftInput needs the focused view.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        showKeyboard(view);
    }
}
