/*
 * Builds a focusable PopupWindow from a MenuConfig. create inflates the menu layout, hides its
 * title view, and adds one item view for every visible MenuItem, in menu order, into the items
 * group. Each item view is filled from the config with its title, icon, check mark and height. A
 * click reports to the ActionMenuListener, and the window is dismissed first when autoDismiss is
 * set. The config and menu are read once in create, so later changes do not reach a window already
 * built.
 */
package com.elmetia.widget.menu;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A pop-up window listing the visible items of a Menu as laid out by a MenuConfig. Item clicks go
 * to the ActionMenuListener.
 */
public class ActionMenu extends PopupWindow {

    /**
     * Receives the menu's events; override the ones needed.
     */
    public static abstract class ActionMenuListener {

        public void onMenuOpened(ActionMenu menu) {
        }

        public void onMenuItemClick(ActionMenu menu, MenuItem item) {
        }

        public void onMenuDismiss(ActionMenu menu) {
        }
    }

    private MenuConfig config;

    private ActionMenuListener listener;

    private ActionMenu(View contentView, int width, int height) {
        // The last argument makes the window focusable, so it takes key events such as back.
        super(contentView, width, height, true);
    }

    public static ActionMenu create(Activity activity, MenuConfig config, int width, int height,
            ActionMenuListener listener) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a parent; the PopupWindow's width and height size the root.
        View root = inflater.inflate(config.layoutRes, null);
        ActionMenu actionMenu = new ActionMenu(root, width, height);
        actionMenu.config = config;
        actionMenu.listener = listener;
        // A background is needed for touches outside to close the window.
        actionMenu.setBackgroundDrawable(new ColorDrawable(0));
        actionMenu.setOutsideTouchable(true);

        if (config.titleViewId != 0) {
            View title = root.findViewById(config.titleViewId);
            if (title != null) {
                title.setVisibility(View.GONE);
            }
        }
        // itemsViewId must name a ViewGroup in the layout.
        ViewGroup items = (ViewGroup) root.findViewById(config.itemsViewId);
        Menu menu = config.menu;
        for (int i = 0, n = menu.size(); i < n; i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                // i is the index in the whole menu, hidden items included, so checkedIndex counts
                // hidden items too.
                items.addView(actionMenu.createItemView(inflater, item, i));
            }
        }
        return actionMenu;
    }

    private View createItemView(LayoutInflater inflater, final MenuItem item, int position) {
        MenuConfig.ItemConfig ic = config.itemConfig;
        View view = inflater.inflate(ic.layoutRes, null);
        // itemSize overrides the item layout's height. When both are 0, the row wraps its content.
        int height = config.itemSize > 0 ? config.itemSize : ic.height;
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                height > 0 ? height : LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView title = (TextView) view.findViewById(ic.titleViewId);
        if (title != null) {
            title.setText(item.getTitle());
        }

        ImageView icon = (ImageView) view.findViewById(ic.iconViewId);
        if (icon != null) {
            if (config.itemSize > 0) {
                icon.getLayoutParams().width = config.itemSize;
                icon.getLayoutParams().height = config.itemSize;
            }
            // When a binder is set, it fills every icon and the icon stays visible. Otherwise the
            // item's own icon is used, then config.itemIcon, and the view is removed when both are
            // null.
            if (config.iconBinder != null) {
                icon.setVisibility(View.VISIBLE);
                config.iconBinder.bindIcon(icon, item);
            } else {
                Drawable d = item.getIcon() != null ? item.getIcon() : config.itemIcon;
                icon.setImageDrawable(d);
                icon.setVisibility(d != null ? View.VISIBLE : View.GONE);
            }
        }

        ImageView check = (ImageView) view.findViewById(ic.checkViewId);
        if (check != null) {
            boolean checked = config.checkedIndex >= 0 && config.checkedIndex == position;
            check.setImageDrawable(checked ? config.checkedIcon : null);
            // When some item is checked, the other items keep the check space as INVISIBLE so
            // their titles stay aligned. With checkedIndex -1, the check views take no space.
            check.setVisibility(checked ? View.VISIBLE : (config.checkedIndex >= 0 ? View.INVISIBLE : View.GONE));
        }

        // A disabled view does not perform clicks, so a disabled item never reaches the listener.
        view.setEnabled(item.isEnabled());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (config.autoDismiss) {
                    // The window is closed before the listener runs, so the listener sees it
                    // already dismissed.
                    dismiss();
                }
                if (listener != null) {
                    listener.onMenuItemClick(ActionMenu.this, item);
                }
            }
        });
        return view;
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);
        if (listener != null) {
            listener.onMenuOpened(this);
        }
    }
}
