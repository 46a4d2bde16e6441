/*
 * Shows one search result string in a row and forwards a tap on the whole row as action 2 with
 * that string. The click listener is built on first use and cached per item. onAction has an empty
 * body and no super call, so actions sent to this item have no effect here.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.TextView;

import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.sdk.R;

public class SearchListAdapter extends ListItem {

    public SearchListAdapter(ActionListener actionListener, String listItem) {
        layoutId = R.layout.lanvotec_adapter_item_search_list;
        setActionListener(actionListener);
        this.data = listItem;
    }

    private View.OnClickListener clickListener;

    private View.OnClickListener getClickListener() {
        if (clickListener == null) {
            clickListener = new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    notifyAction(2, data);
                }

            };
        }

        return clickListener;
    }

    @Override
    public void onAction(int type, int id, Object data) {

    }

    @Override
    protected void bindData(Object holder, boolean restoring) {
        SearchListHolder h = (SearchListHolder) holder;
        // A null string or holder returns before the text is touched, so a recycled row keeps its
        // earlier text.
        if (data == null || h == null) {
            return;
        }

        h.subtext.setText((String) data);

    }

    @Override
    protected Object createViewHolder(View view) {
        return buildHolder(view);
    }

    @Override
    protected void bindListeners(Object holder) {
        SearchListHolder h = (SearchListHolder) holder;
        // A null holder skips wiring, leaving that view without this item's listener.
        if (h != null) {
            h.root.setOnClickListener(getClickListener());
        }
    }

    protected SearchListHolder buildHolder(View view) {
        SearchListHolder holder = new SearchListHolder();

        holder.subtext = (TextView) view.findViewById(R.id.lanvotec_search_list_subtext);
        holder.root = view;

        return holder;
    }

    static class SearchListHolder {

        TextView subtext;
        View root;
    }
}
