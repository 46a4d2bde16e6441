/*
 * Eager singleton that holds one application Context for the analytics agents; getContext returns
 * null until init has run with an Activity.
 */
package com.melleTo;

import android.app.Activity;
import android.content.Context;

/**
 * Holds what the analytics agents share: the application context their events are sent with.
 * The game initialises it with its Activity before it initialises the agents.
 */
public class DataTJManager
{
    private static final DataTJManager instance = new DataTJManager();

    private Context context;

    public static DataTJManager getInstance()
    {
        return instance;
    }

    public void init( Activity act )
    {
        // Keeps the application context, not the Activity, so this long-lived singleton holds no
        // Activity after it is destroyed.
        context = act.getApplicationContext();
    }

    public Context getContext()
    {
        return context;
    }
}
