/*
 * Shows a chosen image behind a square crop window, lets the user pan and zoom it, and posts the
 * cropped square as a "kt_image_cropped" notification. The constructor stores up to three sources,
 * a Bitmap, encoded bytes or a file path, and onViewCreated uses the first one present, decoding
 * bytes or files on BitmapUtil's executor and handing the result back on the main looper.
 * showImage sizes the mask around the crop window, fits the image to it and then sets imageReady.
 * flushPendingNotifications, run by the title-bar button, checks that flag before it crops.
 * adjustMatrix and the crop step both compare the crop window with the image bounds by rectangle
 * intersection.
 */
package com.elmetia.avatar;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.ui.ScreenLayout;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.YoMoveImage;

import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.FROYO)
public class AvatarCropPage extends BasePage{

	/**
	 * Encoded bytes from params key "image_data"; decoded off the main thread only when no "image"
	 * Bitmap was passed.
	 */
	private byte[] imageData;
	private Bitmap image;
	/**
	 * Path from the intent extra "image_path", used only when neither other source is set.
	 */
	private String imagePath;
	/**
	 * Set at the end of showImage; until then the crop button does nothing.
	 */
	private boolean imageReady;
	
	public AvatarCropPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		getPageConfig().hideCloseButton = true;
		if(params != null)
			this.imageData = (byte[])params.get("image_data");
		if(params != null)
			this.image = (Bitmap)params.get("image");
		if(intent != null)
			this.imagePath = intent.getStringExtra("image_path");
	}
	
	/**
	 * Modes for adjustMatrix: FIT_WIDTH and FIT_HEIGHT scale up an image whose shorter side is
	 * below the window width, and FIT_WIDTH then also runs FIT_IMAGEVIEW, which only translates.
	 */
	private static final int FIT_WIDTH = 0;
	private static final int FIT_HEIGHT = 1;
	private static final int FIT_IMAGEVIEW = 2;
	
	private void adjustMatrix(int type){
		Rect closeButtonRect = updateCloseButton();
		Rect imageRect = updateStatusBarMargin();
		
		Rect intersectRect = new Rect();
		intersectRect.setIntersect(closeButtonRect, imageRect);
		// Runs only when the crop window is not wholly inside the image bounds; otherwise the
		// user's matrix is left alone.
		if(!closeButtonRect.equals(intersectRect)){
			YoMoveImage image = (YoMoveImage) getView().findViewById(R.id.kt_image);
			Matrix matrix = image.getImageMatrix();
			switch (type) {
			case FIT_WIDTH:
			case FIT_HEIGHT:
				int closeButtonWidth = closeButtonRect.width();
				int bitmapWidth = Math.min(imageRect.width(), imageRect.height());
				if(bitmapWidth < closeButtonWidth){
					// Works out to closeButtonWidth / bitmapWidth: a 780 px window over an image
					// whose shorter side shows 390 px gives scale 2, making that side 780.
					float scale = (closeButtonWidth - bitmapWidth)/(float)bitmapWidth + 1f;
					matrix.postScale(scale, scale);
				}
				if(type == FIT_WIDTH){
					adjustMatrix(FIT_IMAGEVIEW);
				}
				break;
			case FIT_IMAGEVIEW:
				// Each check moves the image by the gap on one side: image top 600 and window top
				// 570 shifts it up 30 so the window is covered at the top.
				if(imageRect.top > closeButtonRect.top){
					matrix.postTranslate(0, closeButtonRect.top - imageRect.top);
				}
				if(imageRect.left > closeButtonRect.left){
					matrix.postTranslate(closeButtonRect.left - imageRect.left, 0);
				}
				
				if(imageRect.right < closeButtonRect.right){
					matrix.postTranslate(closeButtonRect.right - imageRect.right, 0);
				}
				
				if(imageRect.bottom < closeButtonRect.bottom){
					matrix.postTranslate(0, closeButtonRect.bottom - imageRect.bottom);
				}
				break;
			}
			image.applyMatrix(matrix);
		}
	}
	
	private void showImage(Bitmap bitmap){
		//Image view
		YoMoveImage kt_image = (YoMoveImage)getView().findViewById(R.id.kt_image);
		kt_image.setImageBitmap(bitmap);
		// Viewport is the page body size, the same ScreenLayout.bodyRect the crop window is
		// derived from.
		kt_image.setViewport(true, ScreenLayout.bodyRect.width(), ScreenLayout.bodyRect.height());
		//Image mask view
		ImageView imageMask = (ImageView)getView().findViewById(R.id.kt_image_mask);
		int width = ScreenLayout.bodyRect.width();
		int screenHeight = ScreenLayout.bodyRect.height();
		// Same side length updateCloseButton computes, so the mask's cut-out lines up with the
		// crop window; the top spacer takes half of the leftover height.
		int height = Math.min(screenHeight, width) - SysUtils.dipToPx(getContext(), 50)*2;
		int topHeight = (screenHeight-height)>>1;
		
		View imageMaskTop = getView().findViewById(R.id.kt_image_mask_top);
		LinearLayout.LayoutParams imageMaskTopLayoutParams = (LinearLayout.LayoutParams)imageMaskTop.getLayoutParams();
		imageMaskTopLayoutParams.width = width;
		imageMaskTopLayoutParams.height = topHeight;
		imageMaskTop.setLayoutParams(imageMaskTopLayoutParams);

		Bitmap mask = BitmapUtil.createMaskBitmap(getContext(), width, height, 0, 0x7F000000);
		LinearLayout.LayoutParams imageMaskLayoutParams = (LinearLayout.LayoutParams) imageMask.getLayoutParams();
		imageMaskLayoutParams.width = width;
		imageMaskLayoutParams.height = height;
		imageMask.setLayoutParams(imageMaskLayoutParams);
		imageMask.setImageBitmap(mask);
		//For center fit
		adjustMatrix(FIT_WIDTH);
		// Set only after the fit, so the crop button never reads bounds before a bitmap is in the
		// view.
		imageReady = true;
	}
	
	// Square crop area centered in the page body
	private Rect updateCloseButton(){
		// Shift binds looser than minus, so top is (screenHeight - height) / 2. Example: body 1080
		// x 1920 with 50 dp = 150 px gives side 780, top 570, left 150, right 930, bottom 1350.
		Rect rect = new Rect();
		int width = ScreenLayout.bodyRect.width();
		int screenHeight = ScreenLayout.bodyRect.height();
		int height = Math.min(screenHeight, width) - SysUtils.dipToPx(getContext(), 50)*2;
		
		rect.top = screenHeight - height>>1;
		rect.bottom = rect.top + height;
		rect.left = width - height>>1;
		rect.right = rect.left + height;
		
		return rect;
	}
	
	// Bounds of the displayed bitmap after applying the image matrix
	private Rect updateStatusBarMargin(){
		Rect rect = new Rect();
		YoMoveImage image = (YoMoveImage) getView().findViewById(R.id.kt_image);
		BitmapDrawable bmpDr = (BitmapDrawable) image.getDrawable(); 
		Bitmap bitmap = bmpDr.getBitmap();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		float[] matrix = new float[9];
		image.getImageMatrix().getValues(matrix);
		
		// Only translation and scale are read, so the rect assumes no rotation or skew;
		// translation is truncated and scaled sizes rounded.
		rect.top = Float.valueOf(matrix[Matrix.MTRANS_Y]).intValue();
		rect.left = Float.valueOf(matrix[Matrix.MTRANS_X]).intValue();
		rect.bottom = rect.top + Math.round(height * matrix[Matrix.MSCALE_Y]);
		rect.right = rect.left + Math.round(width * matrix[Matrix.MSCALE_X]);
		
		return rect;
	}
	
	@Override
	protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		contentView.setBackgroundColor(Color.argb(245, 0, 0, 0));
		
		final YoMoveImage image = (YoMoveImage) contentView.findViewById(R.id.kt_image);
		// Starts empty until a source is shown; zoom is bounded between 0.2x and 16x.
		image.setImageBitmap(null);
		image.minScale = 0.2f;
		image.maxScale = 16f;
		
		if(this.image != null){
			showImage(this.image);
		}else if(imageData != null){
			// Local copy so the runnable keeps its own reference to the bytes even after release
			// nulls the field.
			final byte[] data = imageData;
			BitmapUtil.getExecutor().execute(new Runnable() {
				
				@Override
				public void run() {
					final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					// The decoded bitmap reaches the main thread as msg.obj; isReleased is checked
					// there so a page released during decoding is left alone, and a null decode
					// calls enterWithAnim instead of showing anything.
					new Handler(Looper.getMainLooper(), new Handler.Callback() {
						
						@Override
						public boolean handleMessage(Message msg) {
							if(!isReleased()){
								Bitmap bitmap = (Bitmap) msg.obj;
								if(bitmap == null){
									enterWithAnim(getContext());
								}else{
									showImage(bitmap);
								}
							}
							return false;
						}
					}).obtainMessage(0, bitmap).sendToTarget();
					return;
				}
			});			
		}else if(imagePath != null){
			BitmapUtil.getExecutor().execute(new Runnable() {
				
				@Override
				public void run() {
					// Passes 1440 x 1440 bounds to BitmapUtil.decodeFile; the result follows the
					// same main-thread path as the byte case.
					final Bitmap bitmap = BitmapUtil.decodeFile(imagePath, 1440, 1440);
					new Handler(Looper.getMainLooper(), new Handler.Callback() {
						
						@Override
						public boolean handleMessage(Message msg) {
							if(!isReleased()){
								final Bitmap bitmap = (Bitmap) msg.obj;
								if(bitmap == null){
									enterWithAnim(getContext());
								}else{
									showImage(bitmap);
								}
							}
							return false;
						}
					}).obtainMessage(0, bitmap).sendToTarget();
				}
			});			
		}
		// Called at once, before either background decode finishes.
		showContentView();
	}

	private void flushPendingNotifications(){
		if(imageReady){
			YoMoveImage image = (YoMoveImage) getView().findViewById(R.id.kt_image);
			BitmapDrawable bmpDr = (BitmapDrawable) image.getDrawable(); 
			Bitmap bitmap = bmpDr.getBitmap();
			
			float[] matrix = new float[9];
			image.getImageMatrix().getValues(matrix);
			
			Rect imageRect = updateStatusBarMargin();
			Rect closeButtonRect = updateCloseButton();
			Rect intersectRect = new Rect();
			// Crops only when the whole window lies inside the image; otherwise it refits with
			// FIT_WIDTH and the user can press again.
			if(intersectRect.setIntersect(imageRect, closeButtonRect) && intersectRect.equals(closeButtonRect)){
				int stickX = intersectRect.left - imageRect.left;
				int stickY = intersectRect.top - imageRect.top;
				
				// Screen offsets divided by the scale give bitmap pixels: image left 100, top 400,
				// scale 2 and window at 150, 570, size 780 give x 25, y 85, w = h = 390.
				int x = Math.round(stickX/matrix[Matrix.MSCALE_X]);
				int y = Math.round(stickY/matrix[Matrix.MSCALE_Y]);
				int w = Math.round(intersectRect.width()/matrix[Matrix.MSCALE_X]);
				int h = Math.round(intersectRect.height()/matrix[Matrix.MSCALE_Y]);
				int size = Math.min(h, w);
				size = Math.min(size, bitmap.getWidth());
				size = Math.min(size, bitmap.getHeight());
				// Size is clamped to both bitmap sides and x, y pulled back so x + size and y +
				// size stay inside the bitmap, as Bitmap.createBitmap requires.
				if(x > bitmap.getWidth() - size)
					x = bitmap.getWidth() - size;
				if(y > bitmap.getHeight() - size)
					y = bitmap.getHeight() - size;
				
				Bitmap newBitmap = Bitmap.createBitmap(bitmap, x, y, size, size);
				// The square goes out through NotificationCenter with the bitmap in obj, then
				// enterWithAnim is called.
				Notification notification = new Notification("kt_image_cropped");
				notification.obj = newBitmap;
				NotificationCenter.post(notification);
				enterWithAnim(getContext());
			}else{
				adjustMatrix(FIT_WIDTH);
			}
		}
	}
	
	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.kt_image_crop;
		config.pageName = "change_avatar";
		config.trackPageView = true;
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
		options.showBackButton = true;
		// Title-bar button that runs the crop, behind a ThrottledClickListener.
		options.addButton(R.drawable.lanvotec_button_title_icon, new ThrottledClickListener() {
			
			@Override
			public void onThrottledClick(View v) {
				flushPendingNotifications();
			}
		}, 1001, false);
		return TitleBarFactory.createTitleBar(context, this, options);
	}
	
	@Override
	public void release(Context context) {
		// Drops the byte and path references and asks BitmapCacheManager to release its large
		// cache before the base page releases.
		this.imageData = null;
		this.imagePath = null;
		BitmapCacheManager.getInstance().releaseLargeCache();
		super.release(context);
	}
}
