package com.elmetia.promotion;

import android.content.Context;
import android.view.View;

import java.util.HashMap;

/**
 * One promotion (ad) unit shown as a list row or an image-preview page.
 */
public interface KTPromoteUnit {

    /**
     * Returns the unit's view, or null when it has none to show. extras may be null.
     */
    View createView(Context context, HashMap extras);

    /**
     * Reports one exposure of the unit.
     */
    void reportAnalytics();
}
