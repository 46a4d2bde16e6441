/*
 * Shows one video as a grid tile with a thumbnail, its duration, its size in megabytes, an
 * optional check mark and an overlay for disabled videos. onAction sets the selected flag.
 * bindData reads that flag together with selectable and the model's enabled flag to decide what is
 * visible. bindListeners turns taps into action 0 on the thumbnail or overlay and action 1 on the
 * check mark. A selected thumbnail is darkened with a colour-matrix filter.
 */
package com.elmetia.adapter;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapLoader;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ScreenLayout;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.VideoModel;
import com.elmetia.sdk.R;
import com.elmetia.tools.DateFormatter;

public class VideoItemAdapter extends ListItem{
	private boolean selected;
	/**
	 * Fixed at construction. When it is false, the check mark is hidden and selection is never
	 * drawn.
	 */
	private boolean selectable;
	public VideoItemAdapter(ActionListener listener, VideoModel model, boolean canSelect) {
		layoutId = R.layout.kt_adapter_item_video;
		setActionListener(listener);
		this.data = model;
		this.selectable = canSelect;
		BitmapLoader thumbCache =  BitmapCacheManager.getInstance().getThumbnailCache();
		imageBinder = new ImageBinder(this, thumbCache);
		imageBinder.setPlaceholderResId(R.drawable.lanvotec_default_icon_album);
	}
	@Override
	public void onAction(int type, int subype, Object obj) {
		switch(type){
		case 2:
			selected = false;
			break;
			
		case 3:
			selected = true;
			break;
			
		default:
			break;
		}
	}

	@Override
	protected void bindData(Object viewHolder, boolean sync) {
		VideoModel videoModel = (VideoModel) data;
		final Holder holder = (Holder)viewHolder;
		String formatedTime = DateFormatter.format(videoModel.duration);
		holder.time.setText(formatedTime);
		double size = videoModel.size;
		// Converts bytes to megabytes rounded to one decimal. For example, 1,572,864 bytes gives
		// 1.5 and the text "1.5M", and exactly 5 MB prints "5.0M" because the value stays a
		// double.
		double sizeByM = size / 1024 / 1024;
		sizeByM = Math.round(sizeByM * 10) / 10.0;
		holder.size.setText(sizeByM + "M");
		
		// Uses three columns in portrait and four in landscape.
		int columns = 3;
		Configuration config = AppContext.getContext().getResources().getConfiguration();
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
			columns = 4;
		}
		ViewGroup.LayoutParams para = holder.thumbnail.getLayoutParams();
		// The integer division happens before the 0.5 is added, so a width of 1080 gives 360 and a
		// width of 1000 gives 333.
		int width = (int) (ScreenLayout.bodyRect.width() / columns + 0.5);
		para.width = width;
		para.height = width;
		
		// The overlay gets the same square size, so it covers the thumbnail exactly.
		ViewGroup.LayoutParams overlayPara = holder.thumbnailOverlay.getLayoutParams();
		overlayPara.width = width;
		overlayPara.height = width;
		if(data != null && videoModel.getThumbnail() != null){
			if(!selectable){
				holder.check.setVisibility(View.GONE);
				// The last argument is the opposite of sync.
				imageBinder.displayImage(videoModel.getThumbnail(), ImageConfig.thumbnailSize, ImageConfig.thumbnailSize, holder.thumbnail, sync?false:true);
			}else{
				holder.check.setVisibility(View.VISIBLE);
				imageBinder.displayImage(videoModel.getThumbnail(), ImageConfig.thumbnailSize, ImageConfig.thumbnailSize, holder.thumbnail, sync?false:true);
				// Selected thumbnails get the darkening filter, and unselected ones have any
				// filter removed.
				if(selected){
					applyColorFilter(holder.thumbnail, new ColorMatrix());
				}else{
					applyColorFilter(holder.thumbnail, null);
				}
				holder.check.setSelected(selected);
			}
		}else{
			if(selectable){
				holder.check.setVisibility(View.VISIBLE);
			}else{
				holder.check.setVisibility(View.GONE);
			}
			// Without a thumbnail, the default app icon is shown. The check mark's visibility
			// still follows selectable, but its selected state is not updated.
			Drawable drawable = AppContext.getContext().getResources().getDrawable(R.drawable.lanvotec_default_icon_app);
			Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
			holder.thumbnail.setImageBitmap(bitmap);
		}
		// Disabled videos are covered by the overlay, and in bindListeners the overlay rather than
		// the thumbnail receives the tap.
		if(videoModel.enabled){
			holder.thumbnailOverlay.setVisibility(View.GONE);
		}else{
			holder.thumbnailOverlay.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Object createViewHolder(View view) {
		return createHolder(view);
	}

	@Override
	protected void bindListeners(Object viewHolder) {
		final Holder holder = (Holder)viewHolder;
		// enabled is read when listeners are bound, so a later change needs a rebind to switch
		// which view is clickable.
		if(((VideoModel)data).enabled){
			holder.thumbnail.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					notifyAction(0, data);
				}
			});
			if(selectable){
				holder.check.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Clears the check mark at once and reports action 1 with the model; the
						// selected field changes only through onAction.
						holder.check.setSelected(false);
						notifyAction(1, data);
					}
				});
			}
		}else{
			holder.thumbnailOverlay.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					notifyAction(0, data);
				}
			});
		}
	}


	protected Holder createHolder(View view) {
		Holder h = new Holder();
		h.root = view;
		h.thumbnail = (ImageView)view.findViewById(R.id.kt_imageview_thumbnail);
	    h.check = (ImageView)view.findViewById(R.id.kt_video_check);
	    h.time = (TextView)view.findViewById(R.id.kt_vodie_info_time);
	    h.size = (TextView)view.findViewById(R.id.kt_vodie_info_size);
	    h.thumbnailOverlay = (ImageView)view.findViewById(R.id.kt_imageview_thumbnail_overlay);
		return h;
	}
	static class Holder{
		View root;
		ImageView thumbnail;
	    ImageView thumbnailOverlay;
	    ImageView check;
	    TextView time;
	    TextView size;
	}
	/**
	 * Passing null removes the filter. A non-null matrix is overwritten with the fixed values
	 * below, so its initial contents do not matter.
	 */
	private void applyColorFilter(ImageView iv, ColorMatrix cm) {
        Drawable drawable = iv.getDrawable();
        if (cm == null) {
            drawable.setColorFilter(null);
        } else {
			// This works out to (-0.694 + 0.5) × 255 ≈ -49.6, which is added to red, green and
			// blue while alpha is kept. Each colour channel drops by about 50 of 255, so the image
			// looks darker.
			float value = (1.3888888f * (-0.5f) + 0.5f) * 255;
			float[] array = new float[] { 1, 0, 0, 0, value, 0
					, 1, 0, 0, value, 0, 0, 1, 0, value, 0, 0, 0, 1, 0 };
			cm.set(array);
            drawable.setColorFilter(new ColorMatrixColorFilter(cm));
        }
        // Forces a redraw so the new filter, or its removal, shows at once.
        drawable.invalidateSelf();
    }
}
