/*
 * Builds an icon and a text view into a row's existing ViewGroup and updates them. The host is
 * laid out horizontally when it is a LinearLayout. The active state is stored only as the host's
 * selected flag, which selectors in the row's drawables can follow. That flag is also read to
 * decide whether the pop animation plays.
 */
package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An icon with a count or label (like, reply, favorite, edit...) built into a host ViewGroup of a
 * row. Active (liked, favorited) shows as the selected state of the host and its icon.
 */
public class ActionButton {

    private final ViewGroup host;
    private final ImageView icon;
    private final TextView text;

    public ActionButton(Context context, View host) {
        // The host must be a ViewGroup, otherwise this cast throws.
        this.host = (ViewGroup) host;
        icon = new ImageView(context);
        text = new TextView(context);
        // Adds 8 px to the text's left padding to separate it from the icon.
        text.setPadding(text.getPaddingLeft() + 8, 0, 0, 0);
        if (host instanceof LinearLayout) {
            ((LinearLayout) host).setOrientation(LinearLayout.HORIZONTAL);
        }
        this.host.addView(icon);
        this.host.addView(text);
    }

    public View getView() {
        return host;
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }

    public void setLabel(String label) {
        text.setText(label);
    }

    /**
     * A count of 0 or less shows no number.
     */
    public void setCount(int count) {
        // The count and the label share one TextView, so setting either replaces the other.
        text.setText(count > 0 ? String.valueOf(count) : "");
    }

    public void setActive(Context context, boolean active) {
        setActive(context, active, false);
    }

    public void setActive(Context context, boolean active, boolean animate) {
        // The previous state is read from the host's selected flag before that flag is
        // overwritten.
        boolean changed = host.isSelected() != active;
        host.setSelected(active);
        icon.setSelected(active);
        // Only a change from inactive to active pops the icon. It shrinks from 1.4x to its own
        // size around its centre in 200 ms.
        if (animate && changed && active) {
            ScaleAnimation pop = new ScaleAnimation(1.4f, 1f, 1.4f, 1f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            pop.setDuration(200);
            icon.startAnimation(pop);
        }
    }
}
