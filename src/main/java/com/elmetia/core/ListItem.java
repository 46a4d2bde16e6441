/*
 * Base class for a list or pager row that owns its model, its layout and its image binders. The
 * adapter links the row and gives it a position. getView then reuses a recycled view whose holder
 * passes isValidHolder, or inflates a new one, and always binds the data and listeners again. Taps
 * travel up to the page through actionListener. The page sends events down through onAction or
 * rebinds the row in place with refreshView. release ends the row's life: it frees the binders and
 * unlinks the adapter, so no later rebind happens.
 */
package com.elmetia.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.elmetia.core.ui.ActionListener;
import com.elmetia.image.ImageBinder;

/**
 * One row of a list. A subclass sets layoutId, data and (when it shows images) imageBinder in its
 * constructor; getView inflates the layout, keeps the holder from createViewHolder as the view's
 * tag, then calls bindData and bindListeners. The row reports taps to its page with notifyAction,
 * and the page talks back to the row with onAction.
 */
public class ListItem {

    protected Object data;
    protected int layoutId;
    protected ImageBinder imageBinder;
    protected ActionListener actionListener;
    /** Set by rows that want to be bound again; getView binds on every call. */
    protected boolean dirty;

    /**
     * Set by the adapter on attach and cleared by release. Rebinding in place needs it.
     */
    private ItemAdapter itemAdapter;
    /**
     * -1 until an adapter numbers the row; it equals the row's index in the adapter's list.
     */
    private int position = -1;
    private boolean released;

    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) data;
    }

    /**
     * The row's key: the model's id, or the model itself when it is a String.
     */
    public String getKey() {
        // This key is what ItemAdapter.findPosition, findItem and removeItem(String) match on. Any
        // other kind of model gives null, so the row cannot be found by key.
        if (data instanceof Identifiable) {
            return ((Identifiable) data).getId();
        }
        return data instanceof String ? (String) data : null;
    }

    public View getView(View convertView, boolean fling) {
        View view = convertView;
        // A recycled view carries its holder as its tag, set when it was first inflated.
        Object holder = view != null ? view.getTag() : null;
        // With the default createViewHolder, which returns null, and the default isValidHolder, a
        // recycled view never passes the check, so every call inflates a new view.
        if (view == null || !isValidHolder(holder)) {
            Context context = itemAdapter != null ? itemAdapter.getContext() : AppContext.getContext();
            // Inflating with a null parent leaves the layout root's layout_* attributes unapplied.
            view = LayoutInflater.from(context).inflate(layoutId, null);
            holder = createViewHolder(view);
            view.setTag(holder);
        }
        // Binding runs on every call, for new and recycled views alike. Listeners are set after
        // the data.
        bindData(holder, fling);
        bindListeners(holder);
        return view;
    }

    /**
     * Whether the holder kept on a recycled view can be bound again by this row.
     */
    protected boolean isValidHolder(Object holder) {
        return holder != null;
    }

    protected Object createViewHolder(View view) {
        return null;
    }

    /**
     * @param fling true while the list flings: show what is cached, start no image load.
     */
    protected void bindData(Object holder, boolean fling) {
    }

    protected void bindListeners(Object holder) {
    }

    /**
     * Sends an action code up to the page.
     */
    protected void notifyAction(int action, Object data) {
        // Without a listener the action is dropped silently.
        if (actionListener != null) {
            actionListener.onItemAction(this, action, data);
        }
    }

    /**
     * An event the page sends to this row; rows override it.
     */
    public void onAction(int action, int arg, Object data) {
    }

    /**
     * Binds this row again in the visible view the list shows for it, if any.
     */
    public void refreshView(AbsListView listView) {
        // A row that is off screen or already released is left as it is.
        ItemAdapter.rebind(listView, this);
    }

    public ItemAdapter getItemAdapter() {
        return itemAdapter;
    }

    public int getPosition() {
        return position;
    }

    public void attachTo(ItemAdapter adapter) {
        this.itemAdapter = adapter;
    }

    void setPosition(int position) {
        this.position = position;
    }

    public boolean isActive() {
        return !released;
    }

    /**
     * Binders other than imageBinder that this row owns; entries may be null.
     */
    protected ImageBinder[] getImageLoaders() {
        return null;
    }

    /**
     * Drops the row's image binders; the row is not bound again afterwards.
     */
    public void release() {
        // Marked first, so isActive reports false from here on.
        released = true;
        if (imageBinder != null) {
            imageBinder.release();
        }
        // The subclass's extra binders are released as well; null entries are skipped.
        ImageBinder[] loaders = getImageLoaders();
        if (loaders != null) {
            for (ImageBinder loader : loaders) {
                if (loader != null) {
                    loader.release();
                }
            }
        }
        // Without the adapter link, ItemAdapter.rebind refuses this row.
        itemAdapter = null;
    }

    /**
     * Called by ItemAdapter.pause for every row. It applies to imageBinder and to every non-null
     * entry of getImageLoaders.
     */
    void pauseImages() {
        if (imageBinder != null) {
            imageBinder.resumePending();
        }
        ImageBinder[] loaders = getImageLoaders();
        if (loaders != null) {
            for (ImageBinder loader : loaders) {
                if (loader != null) {
                    loader.resumePending();
                }
            }
        }
    }
}
