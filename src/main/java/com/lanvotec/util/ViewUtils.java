/*
 * Walks a view tree depth-first and scrolls every list it finds back to its first row.
 */
package com.lanvotec.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class ViewUtils {

    /**
     * Brings a page back to its start: every list in the view scrolls back to its first
     * row.
     */
    public static void reset(View view) {
        // Lists are tested before ViewGroup because an AbsListView is itself a ViewGroup; the rows
        // inside a list are not visited.
        if (view instanceof AbsListView) {
            ((AbsListView) view).setSelection(0);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                reset(group.getChildAt(i));
            }
        }
    }
}
