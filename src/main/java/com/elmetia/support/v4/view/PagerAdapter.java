/*
 * Base adapter for the pager in this package. ViewPager attaches its observer through the
 * package-private register method in setAdapter. notifyDataSetChanged then makes the pager ask
 * getItemPosition of each live page and repopulate around the current item.
 */
package com.elmetia.support.v4.view;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * The pages of a ViewPager (the support library's contract, shaded into the SDK): the adapter
 * makes a page's object for a position and adds its view to the pager (instantiateItem),
 * removes it again (destroyItem) and tells which view belongs to an object.
 */
public abstract class PagerAdapter {
    /** getItemPosition: the object keeps its position */
    public static final int POSITION_UNCHANGED = -1;
    /** getItemPosition: the object is gone; the pager destroys it and asks again */
    public static final int POSITION_NONE = -2;

    /**
     * Holds the observers attached by any pager that shows this adapter.
     */
    private final DataSetObservable observable = new DataSetObservable();

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * The ViewGroup overloads only forward to the View ones, which throw. A subclass must
     * therefore override one instantiateItem and one destroyItem, or the pager fails on its first
     * page.
     */
    public Object instantiateItem(ViewGroup container, int position) {
        return instantiateItem((View) container, position);
    }

    public Object instantiateItem(View container, int position) {
        throw new UnsupportedOperationException("instantiateItem is not implemented");
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        destroyItem((View) container, position, object);
    }

    public void destroyItem(View container, int position, Object object) {
        throw new UnsupportedOperationException("destroyItem is not implemented");
    }

    /**
     * By default every live page is kept on a data change. Return POSITION_NONE for an object to
     * have the pager destroy it and make it again.
     */
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }

    /**
     * Package-private, so only classes in this package, such as ViewPager, can attach or detach.
     */
    void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
