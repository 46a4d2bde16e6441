/*
 * Holds the settings that ActionMenu.create reads: the menu's layout and ids, one item layout
 * shared by all items, the check mark, icons and sizes, and the Menu whose visible items are
 * shown.
 */
package com.elmetia.widget.menu;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

/**
 * How an ActionMenu looks: its layout, the layout of each item, the checked item and the menu it
 * shows.
 */
public class MenuConfig {

    /**
     * the layout of one menu item and the ids of its views
     */
    public static class ItemConfig {
        /**
         * Inflated once per item. A view id not found in this layout leaves that part of the item
         * out.
         */
        public int layoutRes;
        public int titleViewId;
        public int iconViewId;
        public int checkViewId;
        // item height in pixels
        public int height;
    }

    /**
     * fills an item's icon view, e.g. with a thumbnail, instead of the item's own icon
     */
    public interface ItemIconBinder {
        void bindIcon(ImageView imageView, MenuItem item);
    }

    // the menu layout and the ViewGroup in it that receives the items
    public int layoutRes;
    public int itemsViewId;
    // a title view in the menu layout, hidden since menus have no title
    public int titleViewId;

    public ItemConfig itemConfig = new ItemConfig();

    // position of the checked item, -1 for none, and the icon that marks it
    public int checkedIndex = -1;
    public Drawable checkedIcon;

    // whether a click on an item closes the menu
    public boolean autoDismiss = true;

    /**
     * Must be set before ActionMenu.create, which reads it once and shows only its visible items.
     */
    public Menu menu;

    // the area the menu has to stay in
    public Rect bounds;

    // width reserved for an item icon, and an icon shown on items that have none
    public int iconWidth;
    public Drawable itemIcon;

    // item height and icon size in pixels when set; 0 keeps itemConfig.height
    public int itemSize;

    /**
     * When set, it fills every item's icon view in place of the item's icon or itemIcon.
     */
    public ItemIconBinder iconBinder;
}
