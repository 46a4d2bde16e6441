/*
 * Computes, from the display size and orientation, the static rectangles the panel is laid out in.
 * It first sets the whole content area, then places a nav strip, title bar and body inside it, and
 * finally derives card widths from the body. layout must run before the rects are read. margin,
 * scale, hasNavBar and fullScreen are inputs set from outside and read on each call.
 */
package com.elmetia.core.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.lanvotec.util.SysUtils;
import com.elmetia.core.SdkConfig;
import com.elmetia.sdk.R;

public class ScreenLayout 
{
	public static Rect contentRect = new Rect(); 
	public static Rect titleRect = new Rect();
	public static Rect bodyRect = new Rect();
	public static Rect navRect = new Rect();
	
	public static int margin = 0;
	public static float scale;
	public static boolean hasNavBar = false;
	
	public static boolean fullScreen;
	
	public static int cardWidth = 0;

	public static int replyWidth = 0;

	public static int cardInnerWidth = 0;
	
	public static void layout(Context context) {
 		Resources res = context.getResources();
 		DisplayMetrics dm = res.getDisplayMetrics();
 		int width = dm.widthPixels;
 		int height = dm.heightPixels;
 		boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
 		
 		// Full screen takes the whole display and ignores margin and scale.
 		if(fullScreen) {
 			contentRect.left = 0;
 			contentRect.top = 0;
 			contentRect.right = width;
 			contentRect.bottom = height;
 		} else {
 			int newMargin = margin;
 			// In landscape the margin grows to at least half the status bar height.
 			if(landscape) {
 				newMargin = Math.max(ScreenLayout.margin, getStatusBarHeight(context) / 2);
 			}
 			
 			int w, h;
 			
 			// Example: a 1920x1080 landscape display with margin 0, a 72 px status bar and scale
 			// 1.2 gives newMargin 36 and w = 1008. That scales to 1209, under the cap of 1920. The
 			// rect is then 1209 wide and 1008 high, at left 355 and top 36. In portrait the scaled
 			// value sets the height, and the width is the short side less twice newMargin.
 			w = Math.min(width, height) - newMargin * 2;
 			//按照固定的比例来缩放
 			w = (int) (w * scale);
 			// The cap subtracts margin, not newMargin.
 			int tmp = Math.max(width, height) - margin * 2;
 			w = w > tmp ? tmp : w;

 			h = w;
 			
 			if(landscape) {//画面方向是横屏
 				w = h;
 				h = Math.min(width, height) - newMargin * 2;
 			} else {
 				w = Math.min(width, height) - newMargin * 2;
 			}
 			
			contentRect.top = (height - h) / 2;
			contentRect.bottom = contentRect.top + h;
			contentRect.left = (width - w) / 2;
			contentRect.right = contentRect.left + w;
 		}
 			
 		int navWidth = 0;
 		int titleHeight = res.getDimensionPixelSize(R.dimen.kt_navbar_size);
 		// The nav strip has the navbar size only with hasNavBar outside full screen; the title
 		// height is the titlebar height in all three branches.
 		if(hasNavBar && !fullScreen) {
 			navWidth = titleHeight;
 			titleHeight = res.getDimensionPixelSize(R.dimen.kt_titlebar_height);
 		} else if(fullScreen) {
 			navWidth = 0;
 			titleHeight = res.getDimensionPixelSize(R.dimen.kt_titlebar_height);
 		} else {
 			titleHeight = res.getDimensionPixelSize(R.dimen.kt_titlebar_height);
 		}
 		
 		// Landscape puts the nav strip down the left, the title across the top to its right, and
 		// the body below the title. Portrait puts the nav strip along the bottom and the body
 		// between the title and the nav.
 		if(landscape) {
 			navRect.left = contentRect.left;
 			navRect.right = navRect.left + navWidth;
 			navRect.top = contentRect.top;
 			navRect.bottom = contentRect.bottom;
 			
 			titleRect.top = contentRect.top;
 			titleRect.bottom = titleRect.top + titleHeight;
 			titleRect.left = navRect.right;
 			titleRect.right = contentRect.right;
 			
 			bodyRect.top = titleRect.bottom;
 			bodyRect.bottom = contentRect.bottom;
 			bodyRect.left = titleRect.left;
 			bodyRect.right = contentRect.right;
 		} else {
 			navRect.bottom = contentRect.bottom;
 			navRect.top = navRect.bottom - navWidth;
 			navRect.left = contentRect.left;
 			navRect.right = contentRect.right;
 			
 			titleRect.top = contentRect.top;
 			titleRect.bottom = titleRect.top + titleHeight;
 			titleRect.left = contentRect.right;
 			titleRect.right = contentRect.right;
 			
 			bodyRect.top = titleRect.bottom;
 			bodyRect.bottom = navRect.top;
 			bodyRect.left = contentRect.left;
 			bodyRect.right = contentRect.right;
 		}

		// Card widths change only when cardLayout is on; otherwise the values from an earlier call
		// remain.
		if (SdkConfig.cardLayout) {
			cardWidth = bodyRect.width() - (res.getDimensionPixelSize(R.dimen.kt_card_hpadding) + res.getDimensionPixelSize(R.dimen.kt_card_hmargin) + SysUtils.dipToPx(context, 0f)) * 2;

			replyWidth = bodyRect.width() - (res.getDimensionPixelSize(R.dimen.kt_card_hpadding) *2) - res.getDimensionPixelSize(R.dimen.kt_reply_padding);
			cardInnerWidth = replyWidth - (res.getDimensionPixelSize(R.dimen.kt_card_hpadding) * 2);

		}
	}
	
	public static int getStatusBarHeight(Context context) {
		int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height",
                                            "dimen", "android");
        // 0 when the platform status_bar_height dimen is not found.
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
	}
}
