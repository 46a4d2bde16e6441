/*
 * Builds short scale animations for popping views in and out.
 */
package com.lanvotec.util;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class LayoutUtils {

    /** Pops a view in, growing from its centre. */
    public static final int ANIMATION_ZOOM_IN = 6;
    /** Shrinks a view away to its centre. */
    public static final int ANIMATION_ZOOM_OUT = 7;

    /**
     * A new animation of the given kind (ANIMATION_ZOOM_IN or ANIMATION_ZOOM_OUT), or null for
     * another kind.
     */
    public static Animation loadAnimation(int type) {
        Animation animation;
        switch (type) {
            case ANIMATION_ZOOM_IN:
                // Both axes scale from 0 to 1, with the pivot at 0.5 of the view's own width and
                // height.
                animation = new ScaleAnimation(0f, 1f, 0f, 1f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                break;
            case ANIMATION_ZOOM_OUT:
                animation = new ScaleAnimation(1f, 0f, 1f, 0f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                break;
            // Only the values 6 and 7 are recognized; any other int returns null and no animation
            // is built.
            default:
                return null;
        }
        // Both kinds last 200 ms. Each call builds a fresh instance, so two views never share one
        // animation object.
        animation.setDuration(200);
        return animation;
    }
}
