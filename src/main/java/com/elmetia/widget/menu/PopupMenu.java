/*
 * Keeps MenuItems in an ArrayList in insertion order. Every add overload ends in the four-argument
 * add, which creates a PopupMenuItem with the given group and id and its list position as index.
 * Group operations walk the list and change each matching item, and lookups return the first
 * match. The Menu methods for sub menus and intent options throw, and the shortcut methods report
 * nothing handled.
 */
package com.elmetia.widget.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/**
 * A plain list of PopupMenuItems, filled by code (addItem) or by a MenuInflater, and shown by
 * PopupMenuHelper. Sub menus and intent options are not supported.
 */
public class PopupMenu implements Menu {

    /**
     * Used to create items and to resolve title resources.
     */
    private Context context;

    private ArrayList<MenuItem> items = new ArrayList<MenuItem>();

    public PopupMenu(Context context) {
        this.context = context;
    }

    /**
     * Appends the item as given, without setting its index.
     */
    public void addItem(MenuItem item) {
        items.add(item);
    }

    @Override
    public MenuItem add(CharSequence title) {
        // Items added by title alone get group 0 and id 0, so several of them share id 0.
        return add(0, 0, 0, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        return add(0, 0, 0, titleRes);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        PopupMenuItem item = new PopupMenuItem(context);
        item.setGroupId(groupId);
        item.setItemId(itemId);
        // The index is the item's position when it was added. It is not updated when earlier items
        // are removed.
        item.setIndex(items.size());
        item.setTitle(title);
        items.add(item);
        return item;
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        // getString throws Resources.NotFoundException for an unknown id.
        return add(groupId, itemId, order, context.getString(titleRes));
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        // Inflating a menu resource that nests a menu reaches these methods and fails.
        throw new UnsupportedOperationException("PopupMenu has no sub menus");
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        throw new UnsupportedOperationException("PopupMenu has no sub menus");
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        throw new UnsupportedOperationException("PopupMenu has no sub menus");
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        throw new UnsupportedOperationException("PopupMenu has no sub menus");
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
            Intent intent, int flags, MenuItem[] outSpecificItems) {
        throw new UnsupportedOperationException("PopupMenu has no intent options");
    }

    @Override
    public void removeItem(int id) {
        // Removes only the first item with that id; an unknown id is ignored.
        MenuItem item = findItem(id);
        if (item != null) {
            items.remove(item);
        }
    }

    @Override
    public void removeGroup(int groupId) {
        // Walking backwards keeps the indexes still to be visited valid while items are removed.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getGroupId() == groupId) {
                items.remove(i);
            }
        }
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        for (MenuItem item : items) {
            if (item.getGroupId() == group) {
                item.setCheckable(checkable);
            }
        }
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        for (MenuItem item : items) {
            if (item.getGroupId() == group) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        for (MenuItem item : items) {
            if (item.getGroupId() == group) {
                item.setEnabled(enabled);
            }
        }
    }

    @Override
    public boolean hasVisibleItems() {
        // Returns true as soon as one item is visible; an empty menu returns false.
        for (MenuItem item : items) {
            if (item.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MenuItem findItem(int id) {
        for (MenuItem item : items) {
            if (item.getItemId() == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public MenuItem getItem(int index) {
        // Throws IndexOutOfBoundsException outside 0 to size() - 1.
        return items.get(index);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        // There are no shortcuts, so every shortcut call reports not handled.
        return false;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        return false;
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
    }
}
