/*
 * Backs a ListView or similar view with ListItem rows. The adapter keeps the very list it is
 * given, so rows the page adds show up after refresh. After every change attachItems links each
 * row back to the adapter and renumbers it. getView lets the row inflate or rebind its own view.
 * View types come from the distinct row classes. refreshItem rebinds one visible child in place.
 * ScrollListener switches image loading off while the list flings and rebinds the rows when the
 * fling ends.
 */
package com.elmetia.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over ListItem rows. It keeps the list it is given (pages add to it and call refresh),
 * gives each row its position and itself, and gives one view type per row class so recycled views
 * go back to rows of their own kind.
 */
public class ItemAdapter extends BaseAdapter {

    private final Context context;
    private final AdapterView<?> adapterView;
    private List<ListItem> items;
    private boolean showPlaceholder;
    /**
     * Row classes in the order they were first seen. A class's index in this list is its view
     * type.
     */
    private final List<Class<?>> viewTypes = new ArrayList<Class<?>>();

    public ItemAdapter(Context context, AdapterView<?> adapterView, List<ListItem> items) {
        this(context, adapterView, items, false);
    }

    public ItemAdapter(Context context, AdapterView<?> adapterView, List<ListItem> items,
            boolean showPlaceholder) {
        this.context = context;
        this.adapterView = adapterView;
        // A null list is replaced by an empty one, so no method needs a null check.
        this.items = items != null ? items : new ArrayList<ListItem>();
        this.showPlaceholder = showPlaceholder;
        attachItems();
    }

    /**
     * The ItemAdapter an AdapterView shows, looking through the wrapper a ListView puts around it
     * when it has header or footer views; null if it shows none.
     */
    public static ItemAdapter from(AdapterView<?> view) {
        if (view == null) {
            return null;
        }
        // A ListView with header or footer views wraps its adapter in a HeaderViewListAdapter, so
        // the wrapper is unwrapped first.
        Adapter adapter = view.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof ItemAdapter ? (ItemAdapter) adapter : null;
    }

    /**
     * Falls back to the application context when the adapter was built without a context.
     */
    Context getContext() {
        return context != null ? context : AppContext.getContext();
    }

    /**
     * Resets every row's position to its index and links the row to this adapter. Example:
     * inserting two rows at index 0 moves the old row 0 to position 2.
     */
    private void attachItems() {
        for (int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);
            item.attachTo(this);
            item.setPosition(i);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's index, so a row's id changes whenever rows before it are inserted or
        // removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The list is rebuilt from scratch on each call. ListView reads the type count when the
        // adapter is set, so the row classes present at that moment fix the types. An empty list
        // still reports one type, because at least one is required.
        viewTypes.clear();
        for (ListItem item : items) {
            if (!viewTypes.contains(item.getClass())) {
                viewTypes.add(item.getClass());
            }
        }
        return Math.max(1, viewTypes.size());
    }

    /**
     * Row classes first seen after the list took this adapter are not recycled.
     */
    @Override
    public int getItemViewType(int position) {
        // Example: rows [A, B, A] give A type 0 and B type 1. A row of class C that appears later
        // gets -1 here and falls back to IGNORE_ITEM_VIEW_TYPE.
        int type = viewTypes.indexOf(items.get(position).getClass());
        return type >= 0 ? type : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = items.get(position);
        // The row is attached again here because rows put straight into the shared list have not
        // been through attachItems.
        item.attachTo(this);
        item.setPosition(position);
        return item.getView(convertView, showPlaceholder);
    }

    /**
     * While true, rows are bound without starting image loads (the list flings).
     */
    public void setShowPlaceholder(boolean showPlaceholder) {
        this.showPlaceholder = showPlaceholder;
    }

    @Override
    public void notifyDataSetChanged() {
        // Rows are renumbered before the list is told to rebind, so getView and rebind see the
        // right positions.
        attachItems();
        super.notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Binds the row at position again in place when the list shows it, else refreshes the list.
     */
    public void refreshItem(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        // rebind fails when the row is off screen or has been released, and then the whole list is
        // refreshed instead.
        if (adapterView == null || !rebind(adapterView, items.get(position))) {
            refresh();
        }
    }

    static boolean rebind(AdapterView<?> view, ListItem item) {
        // The child index is the position plus the header count minus the first visible position.
        // Example: one header, row 5, first visible position 3 gives child 3. getChildAt returns
        // null when the row is off screen.
        int offset = view instanceof ListView ? ((ListView) view).getHeaderViewsCount() : 0;
        View child = view.getChildAt(item.getPosition() + offset - view.getFirstVisiblePosition());
        // A released row has no adapter, so it is not bound again.
        if (child == null || item.getItemAdapter() == null) {
            return false;
        }
        // The row binds into the existing child view, and the returned view is ignored. It uses
        // the adapter's current fling state.
        item.getView(child, item.getItemAdapter().showPlaceholder);
        return true;
    }

    public ListItem findItem(String key) {
        int position = findPosition(key);
        return position >= 0 ? items.get(position) : null;
    }

    public int findPosition(String key) {
        if (key == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            // The first row with an equal key wins. Rows whose key is null never match.
            if (key.equals(items.get(i).getKey())) {
                return i;
            }
        }
        return -1;
    }

    public void addItem(ListItem item) {
        // The adapter does not notify the list here; the caller must call refresh for the list to
        // show the row.
        items.add(item);
        attachItems();
    }

    public void addItems(List<ListItem> newItems) {
        insertItems(newItems, items.size());
    }

    public void insertItems(List<ListItem> newItems, int index) {
        if (newItems != null) {
            // index must be between 0 and the size, or addAll throws IndexOutOfBoundsException.
            // Rows after the insertion point are renumbered.
            items.addAll(index, newItems);
            attachItems();
        }
    }

    /**
     * the rows, in order
     */
    public List<ListItem> getItems() {
        return items;
    }

    public void replaceItems(List<ListItem> newItems) {
        // The new list becomes the shared one. Later changes to the old list are no longer seen.
        items = newItems != null ? newItems : new ArrayList<ListItem>();
        attachItems();
    }

    public void removeItem(int position) {
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            attachItems();
        }
    }

    public void removeItem(ListItem item) {
        // indexOf compares with equals. A row that is not in the list gives -1, which the range
        // check ignores.
        removeItem(items.indexOf(item));
    }

    public void removeItem(String key) {
        removeItem(findPosition(key));
    }

    public void clear() {
        // The rows are dropped without renumbering or notifying, and they keep their link to this
        // adapter.
        items.clear();
    }

    /**
     * Stops the image loads the rows have in flight.
     */
    public void pause() {
        for (ListItem item : items) {
            item.pauseImages();
        }
    }

    public void release() {
        for (ListItem item : items) {
            item.release();
        }
        // Each row drops its images and its adapter link before the list is emptied.
        items.clear();
    }

    /**
     * Scroll listener that binds rows without image loads while the list flings, and binds them
     * again with loads once it stops.
     */
    public static class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            ItemAdapter adapter = from(view);
            if (adapter == null) {
                return;
            }
            // Example: starting a fling sets placeholders on. Going from fling to touch scroll or
            // idle turns them off, and the refresh then binds the rows again with image loads.
            boolean fling = scrollState == SCROLL_STATE_FLING;
            boolean wasFling = adapter.showPlaceholder;
            adapter.setShowPlaceholder(fling);
            if (wasFling && !fling) {
                adapter.refresh();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
        }
    }
}
