/*
 * Hands gallery images to a ScreenshotListener, either by reading the newest screenshot straight
 * from MediaStore or by opening the PhotoPicker page. pick runs a MediaStore query and a bitmap
 * decode on the calling thread, then calls the listener exactly once before it returns. show
 * decides between a popup menu and an immediate source. openAlbum hands PhotoPicker a main-looper
 * Handler, and that page's messages are forwarded to the same listener. No state is kept between
 * calls.
 */
package com.elmetia.tools;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.avatar.PhotoPicker;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.model.ImageData;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.PopupMenu;
import com.elmetia.widget.menu.PopupMenuItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands images to a listener: the newest screenshot in the gallery (pick) or the images chosen in
 * the album page (show).
 */
public class ScreenshotPicker {

    /** how old the newest screenshot may be when only a fresh one is wanted */
    private static final long RECENT_MILLIS = 60 * 1000L;

    /**
     * Called once per pick; the album path calls it each time PhotoPicker sends a message to its
     * Handler.
     */
    public interface ScreenshotListener {
        /** images is null when there is none; action 0 = picked */
        void onPicked(byte action, ArrayList<ImageData> images);
    }

    /**
     * The newest image of a "Screenshots" folder of the gallery, with its uri, path and bitmap
     * (decoded as the album page decodes its picks); with
     * anyAge false only one taken within the last minute. The listener gets null when there is
     * none (the screenshot just taken may not be in the gallery yet: callers retry).
     */
    public static void pick(Activity activity, boolean anyAge, ScreenshotListener listener) {
        // Stays null unless a screenshot passes the age test, so every failure path reports null.
        ArrayList<ImageData> images = null;
        Cursor cursor = null;
        try {
            // LIKE with "%Screenshot%" matches any bucket whose display name contains the word,
            // and sorting by DATE_ADDED DESC puts the newest row first. The column indexes read
            // below (0 id, 1 path, 2 date) follow this projection order.
            cursor = activity.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.DATE_ADDED },
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " LIKE ?",
                    new String[] { "%Screenshot%" },
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            // A null cursor or an empty result leaves images null.
            if (cursor != null && cursor.moveToFirst()) {
                // DATE_ADDED is stored in seconds, so it is scaled to ms to compare with
                // currentTimeMillis. Example: a row added 30 s ago gives a difference of about
                // 30000, which is within RECENT_MILLIS (60000).
                long added = cursor.getLong(2) * 1000L;
                if (anyAge || System.currentTimeMillis() - added <= RECENT_MILLIS) {
                    ImageData image = new ImageData();
                    // The content uri is built from the row id; the file path comes separately
                    // from the DATA column.
                    image.uri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                    image.path = cursor.getString(1);
                    // Decoded on the calling thread, bounded by ImageConfig.cropSize in both
                    // dimensions.
                    image.bitmap = BitmapUtil.decodeFile(image.path, ImageConfig.cropSize, ImageConfig.cropSize);
                    images = new ArrayList<ImageData>();
                    images.add(image);
                }
            }
        } catch (Exception e) {
            // A failed query or decode is only logged, and the listener still gets called below.
            KTLog.error("KTScreenshotPicker", "pick", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Action 0 means picked, with a list of one image or null.
        listener.onPicked((byte) 0, images);
    }

    /**
     * Lets the user add images from the newest screenshot and/or the album: with both sources a
     * popup menu at the anchor offers them (options give its bounds), with one it opens at once.
     * The album page (PhotoPicker) allows up to maxCount images. The images go to the listener.
     */
    public static void show(final BasePage page, final Activity activity, View anchor,
            boolean withScreenshot, boolean withAlbum, final int maxCount,
            final ScreenshotListener listener, PopupMenuHelper.PopupMenuOptions options) {
        // When neither source is enabled nothing opens and the listener is never called.
        if (withScreenshot && withAlbum) {
            PopupMenu menu = new PopupMenu(activity);
            PopupMenuItem screenshot = new PopupMenuItem(activity);
            screenshot.setItemId(1);
            screenshot.setTitle(activity.getString(R.string.pageutil_latest_screenshot));
            menu.addItem(screenshot);
            PopupMenuItem album = new PopupMenuItem(activity);
            album.setItemId(2);
            album.setTitle(activity.getString(R.string.pageutil_album));
            menu.addItem(album);
            // The caller's options object is filled in and reused for the popup, so any earlier
            // anchor, menu or itemStyle in it is overwritten.
            options.anchorView = anchor;
            options.menu = menu;
            options.itemStyle = new ActionMenu.ActionMenuListener() {
                @Override
                public void onMenuItemClick(ActionMenu actionMenu, MenuItem item) {
                    // Item id 1 is the screenshot entry and any other id opens the album. From the
                    // menu the screenshot is taken at any age.
                    if (item.getItemId() == 1) {
                        pick(activity, true, listener);
                    } else {
                        openAlbum(page, activity, maxCount, listener);
                    }
                }
            };
            page.showPopupMenu(options);
        } else if (withScreenshot) {
            pick(activity, true, listener);
        } else if (withAlbum) {
            openAlbum(page, activity, maxCount, listener);
        }
    }

    private static void openAlbum(BasePage page, Activity activity, int maxCount,
            final ScreenshotListener listener) {
        HashMap<String, Object> extras = new HashMap<String, Object>();
        // These keys are read by PhotoPicker; imageMaxCount limits how many images the user can
        // select.
        extras.put("imageMaxCount", maxCount);
        // The Handler runs on the main looper, so the listener is always called on the UI thread,
        // whatever thread PhotoPicker sends from.
        extras.put("photoRequestListener", new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            @SuppressWarnings("unchecked")
            public boolean handleMessage(Message msg) {
                // msg.what is narrowed to a byte for the action, and msg.obj is cast to the image
                // list. Returning true marks the message as handled.
                listener.onPicked((byte) msg.what, (ArrayList<ImageData>) msg.obj);
                return true;
            }
        }));
        // the whole window, not the small tool panel the caller may sit in
        OverlayController.getPage().push(activity, new PhotoPicker(activity, null, extras), null, null);
    }
}
