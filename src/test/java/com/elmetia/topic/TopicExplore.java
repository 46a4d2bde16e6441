package com.elmetia.topic;

import android.view.View;
import android.widget.TextView;

class TopicExplore {
    static String name(View v) { try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return "#" + v.getId(); } }
    static void dump(View v, String ind) {
        if (v instanceof TextView && v.isShown()) System.out.println(ind + v.getClass().getSimpleName() + " " + name(v) + " '" + ((TextView) v).getText() + "'");
        else if (v.isShown()) System.out.println(ind + v.getClass().getSimpleName() + " " + name(v));
        if (v instanceof android.view.ViewGroup && v.isShown()) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), ind + " ");
        }
    }
}
