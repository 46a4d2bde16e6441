/*
 * Contract a hosting window implements to receive the frame view and the close event.
 */
package com.elmetia.core.ui;

import android.content.Context;
import android.view.View;

/**
 * A host window for the overlay frame: it takes the frame view and is told when the overlay closes.
 */
public interface ContentView {

    void setContent(View view);

    void onClose(Context context);
}
