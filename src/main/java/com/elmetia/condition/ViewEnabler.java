/*
 * Enables a single view when its condition group reports every condition met, and disables it
 * otherwise. applyState sets enabled and clickable on the view and, when the view is a ViewGroup,
 * sets enabled on its direct children only.
 */
package com.elmetia.condition;

import android.view.View;
import android.view.ViewGroup;

public class ViewEnabler extends ConditionGroup {

    // the target view that the condition group applies to
    private View view;

    public ViewEnabler(View v) {
        this.view = v;
    }

    @Override
    protected void onRelease() {
        this.view = null;
        super.onRelease();
    }

    @Override
    protected void applyState(boolean metCondition) {
        view.setEnabled(metCondition);
        view.setClickable(metCondition);
        if (view instanceof ViewGroup) {
            ViewGroup l = (ViewGroup) view;
            int count = l.getChildCount();
            for (int i = 0; i < count; i++) {
                View c = l.getChildAt(i);
                c.setEnabled(metCondition);
            }
        }
    }

}
