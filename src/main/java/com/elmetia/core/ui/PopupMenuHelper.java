/*
 * Builds, sizes, positions and shows one popup menu anchored to a view, keeping it in a static
 * slot so that showing a new menu first dismisses the old one. showMenu fills a MenuConfig from
 * the options, works out a width from the item text, then adjusts the offsets for content padding,
 * gravity and a bounds rectangle before showing the menu as a drop-down. showListMenu derives the
 * anchor and offsets for a list row and hands off to showMenu. Options are changed in place, so an
 * options object reused for a second call starts from the adjusted offsets.
 */
package com.elmetia.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.elmetia.core.ListItem;
import com.elmetia.sdk.R;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.MenuConfig;
import com.elmetia.widget.menu.PopupMenu;

/**
 * 弹出菜单的辅助类
 * 
 */
public class PopupMenuHelper {

	/** 当前显示的菜单, null if no menu showing. */
	private static ActionMenu currentMenu;

	/**
	 * The dismiss listener is removed first, because that listener itself calls this method. The
	 * method does nothing when no menu is stored.
	 */
	public static void dismissMenu() {
		if (currentMenu != null) {
			currentMenu.setOnDismissListener(null);
			if (currentMenu.isShowing())
				currentMenu.dismiss();
			currentMenu = null;
		}
	}

	/**
	 * 设定参数并显示弹出菜单
	 */
	public static void showMenu(Activity activity, final PopupMenuOptions options) {
		Resources res = activity.getResources();
		float maxLen = res.getDimensionPixelSize(R.dimen.lanvotec_menu_width);
		
		// MenuConfig
		MenuConfig cfg = options.menuConfig != null ? options.menuConfig : new MenuConfig();
		
		// layoutType 1 selects the drop-down layout; any other value selects the popup layout.
		cfg.layoutRes = options.layoutType == 1 ? R.layout.lanvotec_dropdown_menu :
					R.layout.lanvotec_popup_menu;
		cfg.itemsViewId = R.id.kt_menu_items;
		cfg.itemConfig.layoutRes = R.layout.lanvotec_menuitem;
		cfg.itemConfig.titleViewId = R.id.lanvotec_menuitem_title;
		cfg.itemConfig.iconViewId = R.id.lanvotec_menuitem_icon;
		cfg.itemConfig.checkViewId = R.id.lanvotec_menuitem_check;		
		cfg.itemConfig.height = activity.getResources().getDimensionPixelSize(R.dimen.lanvotec_menu_item_height);
		cfg.checkedIndex = -1;
		cfg.titleViewId = R.id.kt_menu_title; 
		cfg.autoDismiss = options.autoDismiss;
		
		// use external menu object if has
		Menu m = options.menu;
		// A caller's Menu wins; otherwise menuResId is inflated into a new PopupMenu.
		if (m == null) {
			// create new
			m = new PopupMenu(activity);
	
			// create menu from resource id
			MenuInflater inflater = activity.getMenuInflater();
			inflater.inflate(options.menuResId, m);
		}
		cfg.menu = m;
		
		if (options.checkedIndex != -1) {
			cfg.checkedIndex = options.checkedIndex;
			cfg.checkedIcon = activity.getResources().getDrawable(R.drawable.lanvotec_icon_checked);
		}
			
		// Without bounds, the page body rect is copied into a new Rect, so the later bound checks
		// read a value separate from ScreenLayout.bodyRect.
		if (options.bounds == null) {
			options.bounds = new Rect();
			options.bounds.set(ScreenLayout.bodyRect);
		}

		if (options.useBoundsWidth) {
			maxLen = options.bounds.width();
		} else {
			// find out the max length of the menu
			int menuItemCount = m.size();
			float tmpLen = 0;
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.LINEAR_TEXT_FLAG);
			p.setStyle(Style.FILL);
			p.setTextSize(SysUtils.dipToPx(activity, 16));
			int iconWidth = SysUtils.dipToPx(activity, 28);
			if (options.menuConfig != null)
				iconWidth = Math.max(iconWidth, options.menuConfig.iconWidth);
			Rect bound = new Rect();
			for (int i=0; i<menuItemCount; i++) {
				MenuItem item = m.getItem(i);
				
				String title = (String)item.getTitle();
				p.getTextBounds(title, 0, title.length(), bound);
				float itemLen = bound.width();
				if ((item.getIcon() != null) || 
						(options.menuConfig != null && options.menuConfig.itemIcon != null))
					itemLen += iconWidth;
				if (tmpLen < itemLen)
					tmpLen = itemLen;
			}
			tmpLen += SysUtils.dipToPx(activity, 54);
			if (options.checkedIndex != -1) {
				tmpLen += SysUtils.dipToPx(activity, 32);
			}
			if (maxLen < tmpLen) {
				maxLen = res.getDimensionPixelSize(R.dimen.lanvotec_menu_width_medium);
			}
			if (maxLen < tmpLen) {
				maxLen = res.getDimensionPixelSize(R.dimen.lanvotec_menu_width_large);
			}
		}

		KTLog.debug("", "final maxLen=" + (int)maxLen);
		
		cfg.bounds = options.bounds;
		
		// create the popup menu with the config
		dismissMenu();
		// The previous menu is dismissed before the new one takes the static slot.
		currentMenu = ActionMenu.create(activity, cfg, (int)maxLen, LayoutParams.WRAP_CONTENT, options.itemStyle);
		currentMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			public void onDismiss() {
				ActionMenu dismissed = currentMenu;
				PopupMenuHelper.dismissMenu();
				// dismissMenu sets currentMenu to null, so the dismissed menu is kept beforehand.
				options.itemStyle.onMenuDismiss(dismissed);
			}
		});

		View contentView = currentMenu.getContentView();
		// Measured unconstrained so its height is known before showing; the gravity and bound
		// checks use that height.
		contentView.measure(0, 0);
		
		// add padding to the offset
		options.offsetX += contentView.getPaddingLeft();
		options.offsetY -= contentView.getPaddingBottom();
		
		// attach by the right side
		if  ((options.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
			// Offsets start at the anchor's bottom-left. Right gravity shifts left by the full
			// width so the menu's right edge aligns; centre gravity shifts by half.
			options.offsetX -= maxLen;
		}
		
		// attach by center
		if ((options.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
			options.offsetX -= maxLen / 2;
		}
				
		int measuredHeight = contentView.getMeasuredHeight();
		
		// attach by bottom
		if  ((options.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
			options.offsetY -= measuredHeight;
		}
		
		// attach by center
		if  ((options.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
			options.offsetY -= measuredHeight / 2;
		}
		
		if (options.bounds != null) {
			// there are bounds set
			Rect rcAncho = new Rect();
			options.anchorView.getGlobalVisibleRect(rcAncho);
			
			// Projects the menu rect into screen coordinates and shifts it back inside bounds; a
			// bottom of 1900 against a bound of 1800 moves offsetY up by 100. Top and left are
			// checked after bottom and right, so they win when the menu is larger than the bounds.
			float tmpLeft = rcAncho.left + options.offsetX;
			float tmpRight = rcAncho.left + options.offsetX + maxLen;
			
			float tmpTop = rcAncho.bottom + options.offsetY;
			float tmpBottom = rcAncho.bottom + options.offsetY + measuredHeight;
				
			// check if the menu exceeded the bounds 
			// if beyond, alter the popup position
			if (tmpBottom > options.bounds.bottom) {
				options.offsetY -= (tmpBottom - options.bounds.bottom);
			}
			
			if (tmpTop < options.bounds.top) {
				options.offsetY += (options.bounds.top - tmpTop);
			}
			
			if (tmpRight > options.bounds.right) {
				options.offsetX -= (tmpRight - options.bounds.right);
			}
			
			if (tmpLeft < options.bounds.left) {
				options.offsetX += (options.bounds.left - tmpLeft);
			}
		}
		
		// disable clipping
		currentMenu.setClippingEnabled(false);
		currentMenu.showAsDropDown(options.anchorView, options.offsetX, options.offsetY);
	}
	
	/**
	 * show the popup menu for an item of a ListView
	 */
	public static void showListMenu(Context context, ListView listView, ListItem item, PopupMenuOptions options) {
		// Anchors on the list itself and forces right gravity. A zero offset is replaced by a
		// value derived from the row, while a caller's non-zero offset is kept. With offsetX equal
		// to the row width, right gravity puts the menu's right edge near the row's right edge.
		View v = PageUtils.findViewForItem(listView, item);
		options.anchorView = listView;
		if (options.offsetX == 0)
			options.offsetX = v.getWidth();
		
		Rect rcView = new Rect();
		v.getGlobalVisibleRect(rcView);

		if (options.offsetY == 0)
			options.offsetY = v.getBottom() - listView.getBottom() - rcView.height() / 2;
		options.gravity = Gravity.RIGHT;
		PopupMenuHelper.showMenu((Activity)context, options);
	}

	/**
	 * 弹出菜单参数定义 
	 */
	public static class PopupMenuOptions {
		/**
		 * Required; the menu drops down from this view and its screen rect drives the bound
		 * checks.
		 */
		public View anchorView;
		
		public int menuResId;
		
		public Menu menu;
		
		public MenuConfig menuConfig;

		/**
		 * Both offsets are rewritten in place by showMenu.
		 */
		public int offsetX;	

		public int offsetY;
		
		public int layoutType = 0;
		
		public int gravity;
		
		/**
		 * -1 means no check mark; any other value marks that item and widens the menu by 32dp.
		 */
		public int checkedIndex = -1;
		
		public boolean autoDismiss = true;
		
		/**
		 * When set, the menu takes the bounds width instead of a width measured from its text.
		 */
		public boolean useBoundsWidth;
		public Rect bounds;

		// the visible area of the page that opens the menu, see BasePage.prepareShareRect
		public Rect anchorRect;
		
		/**
		 * Receives the dismissed menu in the dismiss callback, so it must be set whenever a menu
		 * can be dismissed.
		 */
		public ActionMenu.ActionMenuListener itemStyle;
	}
}
