/*
 * Shows a list of ListItem rows as ViewPager pages, each built fresh from its row's view.
 */
package com.elmetia.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elmetia.support.v4.view.PagerAdapter;

import java.util.ArrayList;

/**
 * Pages of a ViewPager made from list items: each page is the view of one ListItem.
 */
public class PageAdapter extends PagerAdapter {
    private final ArrayList<ListItem> pages;

    public PageAdapter(Context context, ArrayList<ListItem> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages == null ? 0 : pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A new view is built for every instantiation, with no recycling and no fling mode.
        View view = pages.get(position).getView(null, false);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so an identity check is enough
        // here.
        return view == object;
    }
}
