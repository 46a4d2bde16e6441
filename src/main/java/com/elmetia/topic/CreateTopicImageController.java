/*
 * Manages the image grid of a topic draft: the draft's images appear as thumbnails, followed by an
 * "add image" tile, and the user can pick more images, pick a recent screenshot, preview an image
 * or remove one. Picker callbacks call addSingleImage or addImages, which append to draft.images
 * and post handler message 3; that handler passes the list to updateImages, which inserts
 * thumbnails into the grid. draft.images and the grid adapter change together and are capped at
 * ImageConfig.maxImageCount. The add tile is dropped when the grid fills and is put back when an
 * image is removed. The constructor reads draft.images right away, so params must carry a
 * TopicDraft under "draft".
 */
package com.elmetia.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KeyboardUtils;
import com.elmetia.adapter.ImageThumbnailAdapter;
import com.elmetia.core.FeatureGate;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper.PopupMenuOptions;
import com.elmetia.model.ImageData;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.ScreenshotPicker;
import com.elmetia.tools.ScreenshotPicker.ScreenshotListener;
import com.elmetia.draft.TopicDraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CreateTopicImageController extends BasePage implements ActionListener {

    private GridView imageGrid;
    /**
     * Static, so every instance shares it, and it holds whatever the most recent onViewCreated
     * set: 6 in landscape, 4 in portrait.
     */
    public static int columnCount;
    private ImageThumbnailAdapter addImageItem;
    private ItemAdapter imageAdapter;
    private TopicDraft draft;
    /**
     * When true, onViewCreated starts polling for the latest screenshot through handler message 4.
     */
    private boolean shareScreenshot;
    /**
     * Defaults to true; when set, a fetched screenshot is shown with showImagePreview before it is
     * added to the draft.
     */
    private boolean previewAnimation = true;
    private static final int maxImages = ImageConfig.maxImageCount;
    /**
     * Counts how many times message 4 has been rescheduled. It is never reset, so the page retries
     * at most six times in its whole life.
     */
    private int retryCount;

    public CreateTopicImageController(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        if (params != null) {
            if (params.containsKey("isShareScreenshot")) {
                // The value is unboxed, so it must be a non-null Boolean.
                shareScreenshot = (Boolean) params.get("isShareScreenshot");
            }
            if (params.containsKey("hasPreviewImageAnimation")) {
                previewAnimation = ((Boolean) params.get("hasPreviewImageAnimation")).booleanValue();
            }
            draft = (TopicDraft) params.get("draft");
        }
        // An empty list here lets the later size, addAll, indexOf and isEmpty calls skip null
        // checks.
        if (draft.images == null) {
            draft.images = new ArrayList<ImageData>();
        }

    }

    /**
     * Drops images that have no bitmap, and drops the image when the draft already holds
     * maxImages. It wraps the image in a one-element list so that it takes the same path through
     * addImages.
     */
    private void addSingleImage(ImageData path) {
        if (path.bitmap != null && draft.images.size() < maxImages) {
            ArrayList<ImageData> arr = new ArrayList<ImageData>();
            arr.add(path);
            addImages(arr);
        }
    }

    /**
     * The draft is updated at once, but the grid changes later, when message 3 is handled. There
     * is no cap check here: addSingleImage checks the size, and the picker is limited to
     * selectMaxCount.
     */
    private void addImages(ArrayList<ImageData> paths) {
        draft.images.addAll(paths);
        getHandler().obtainMessage(3, paths).sendToTarget();
    }

    /**
     * Builds one thumbnail per non-null image. It then either inserts them before the trailing add
     * tile, or replaces the tile when they exactly fill the grid. Example with maxImages 9: an
     * adapter of 5 (4 images plus tile) plus 3 new gives 8, below 10, so they are inserted at
     * index 4. An adapter of 7 plus 3 new gives exactly 10, so the tile is removed and 9 images
     * remain. A sum above 10 inserts nothing.
     */
    private void updateImages(List<ImageData> paths) {
        int count = paths == null ? 0 : paths.size();
        ArrayList<ListItem> newItems = null;
        if (count > 0) {
            newItems = new ArrayList<ListItem>();
            for (int i = 0; i < count; i++) {
                ImageData data = paths.get(i);
                if (data != null)
                    newItems.add(new ImageThumbnailAdapter(this, data));
            }
        }

        // A total below maxImages + 1 means the images plus the add tile still fit within
        // maxImages slots.
        if (imageAdapter.getCount() + newItems.size() < maxImages + 1) {
            // getCount() - 1 is the add tile's index, so the new thumbnails land just before it.
            imageAdapter.insertItems(newItems, imageAdapter.getCount() - 1);
            imageAdapter.refresh();
        } else if (imageAdapter.getCount() + newItems.size() == maxImages + 1) {
            // the grid is full: drop the trailing "add image" item
            imageAdapter.removeItem((ListItem) imageAdapter.getItem(imageAdapter.getCount() - 1));
            // These are appended only after the tile is gone, so they fill the grid to exactly
            // maxImages.
            imageAdapter.addItems(newItems);
            imageAdapter.refresh();

        }
        
        showContentView();
    }

    /**
     * Acts only on share-screenshot pages. It schedules message 4 after 200 ms, and the handler
     * for that message fetches the screenshot.
     */
    private void updateCloseButton() {
        if (shareScreenshot) {
            getHandler().sendEmptyMessageDelayed(4, 200L);
        }
    }

    @Override
    protected void onViewCreated(final Context context, View view) {
        super.onViewCreated(context, view);
        imageGrid = (GridView) view.findViewById(R.id.lanvotec_createtopic_image_group);
        // Landscape gets 6 columns and portrait gets 4.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnCount = 6;
        }else{
            columnCount = 4;
        }
        imageGrid.setNumColumns(columnCount);
        
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        if (!FeatureGate.isEnabled(4096L) && !FeatureGate.isEnabled(2048L)) {
        }

        // The add tile carries only a bitmap and no path. onItemAction uses the null path to send
        // a tap on it to the picker instead of the gallery.
        ImageData addImage = new ImageData();
        addImage.bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.lanvotec_button_add_image_icon);
        addImageItem = new ImageThumbnailAdapter(this, addImage);
        items.add(addImageItem);

        // The adapter starts with only the add tile, so the insertion index in updateImages points
        // at it.
        imageAdapter = new ItemAdapter(getContext(), imageGrid, items);
        imageGrid.setAdapter(imageAdapter);

        // Images already in the draft only fill the grid (message 3); they are not added to
        // draft.images again.
        if (!draft.images.isEmpty()){
            // A copy is posted, so later changes to draft.images before the message runs do not
            // alter the list that the handler reads.
            getHandler().obtainMessage(3, new ArrayList<ImageData>(draft.images)).sendToTarget();
        }

        showContentView();

        // Screenshot polling starts only after the grid and its adapter exist, so its result can
        // be inserted.
        updateCloseButton();
    }

    @Override
    public void onItemAction(ListItem item, int action, Object data) {
        // data is the ImageData of the thumbnail that was acted on.
        ImageData image = (ImageData) data;
        switch (action) {
        case 1: {

            // An item with no path, such as the add tile, opens the picker through message 2,
            // which carries the item as the anchor.
            if (image.path == null) {
                Message msg = Message.obtain();
                msg.obj = item;
                msg.what = 2;
                getHandler().sendMessage(msg);
            } else {
                Intent params = new Intent();
                HashMap<String, Object> extras = new HashMap<String, Object>();
                params.putExtra("image_isPreview", true);
                params.putExtra("image_from_own_topic", true);
                // The gallery gets draft.images as both the full list and the selected list, and
                // opens at this image's index in it.
                params.putExtra("image_postion", draft.images.indexOf(image));
                // The number of slots still free. Example: maxImages 9 with 4 images gives 5.
                params.putExtra("image_select_max_count", (maxImages - draft.images.size()));
                extras.put("selected_image_urls", draft.images);
                extras.put("image_urls", draft.images);
                PageUtils.showImageGallery(params, extras, this);
            }
            break;
        }
        case 0: {
            // Removes the image from both the grid and the draft so that the two stay in step.
            imageAdapter.removeItem(item);
            draft.images.remove(image);

            // When the grid was full, the add tile had been removed; it is appended again here.
            // Example: 9 images with no tile, delete one, and the grid shows 8 plus the tile.
            if (imageAdapter.getItem(imageAdapter.getCount() - 1) != addImageItem)
                imageAdapter.addItem(addImageItem);
            imageAdapter.refresh();

            // The same notification is posted on every message 3, so listeners hear of both
            // additions and removals.
            NotificationCenter.post(new Notification("kt.selectedimage"));
            break;
        }
        default:
            break;

        }

    }

    @Override
    protected void onConfigReady(PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_create_or_reply_topic_select_image_layout;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        // fetch the latest screenshot, retrying until it is available
        case 4: {
            // Results that arrive after the page is released are ignored. A missing list, entry or
            // uri reschedules message 4 every 200 ms, up to the retry limit. On success, any
            // queued 4s are removed so no second fetch runs, and the image reaches the draft
            // through message 1.
            ScreenshotPicker.pick((Activity) getContext(), false, new ScreenshotListener() {

                @Override
                public void onPicked(byte action, ArrayList<ImageData> paths) {
                    if (!isReleased()) {
                        ImageData image = paths == null ? null : paths.get(0);
                        if (paths == null || image == null || image.uri == null) {
                            if (retryCount < 6) {
                                getHandler().sendEmptyMessageDelayed(4, 200L);
                                retryCount += 1;
                            }
                        } else {
                            Handler handle = getHandler();
                            handle.removeMessages(4);
                            if (previewAnimation) {
                                PageUtils.showImagePreview(getContext().getContentResolver(), image.uri);
                            }
                            //需要备份图片
                            image.needBackupPath = true;
                            // 合入到此页面
                            handle.sendMessage(handle.obtainMessage(1, image));
                        }
                    }
                }
            });
            break;
        }
        // add a single picked image
        case 1: {
            // Case 1 returns true here and so skips super.handleMessage, unlike the other cases.
            addSingleImage((ImageData) msg.obj);
            return true;
        }
        // the selected images changed
        case 3: {
            NotificationCenter.post(new Notification("kt.selectedimage"));
            ArrayList<ImageData> paths = (ArrayList<ImageData>) msg.obj;
            // An empty list skips the grid update, but still posts the notification and ends the
            // loading indicator.
            if (paths.size() > 0) {
                updateImages(paths);
            }
            cancelLoading();
            break;
        }
        // open the image picker
        case 2: {
            // Zero free slots means the picker is not opened. Example: maxImages 9 with 9 images
            // gives 0.
            int selectMaxCount = maxImages - draft.images.size();

            if (selectMaxCount > 0) {
                PopupMenuOptions options = new PopupMenuOptions();
                options.bounds = new Rect();
                ((View) getView().getParent().getParent()).getGlobalVisibleRect(options.bounds);
                KeyboardUtils.hideKeyboard(getView());

                View imageRef;
                // msg.obj is the tapped item from onItemAction; its grid cell becomes the picker's
                // anchor view.
                imageRef = PageUtils.findViewForItem(imageGrid, msg.obj);
                // The picker may return at most selectMaxCount images, and they go through
                // addImages like other picks.
                ScreenshotPicker.show(this, (Activity)getContext(), imageRef, true, true, selectMaxCount, new ScreenshotListener() {

                    @Override
                    public void onPicked(byte action, ArrayList<ImageData> paths) {
                        if (paths != null) {
                            hideLoading();
                            addImages(paths);
                        }
                    }
                }, options);
            }
            break;
        }
        }
        return super.handleMessage(msg);
    }
}
