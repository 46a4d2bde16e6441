/*
 * Shows an image full screen for a moment and then closes itself. The constructor reads an
 * image_path extra that is either a file path or a Uri. onViewCreated decodes it on BitmapUtil's
 * executor and hands the bitmap to a main-looper Handler. On a failed decode the Handler pops the
 * page; otherwise it shows the image, plays a short pulse animation and pops the page when that
 * ends. release drops the resolver and source and frees the large bitmap cache.
 */
package com.elmetia.core.ui;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class ScreenshotPreview extends BasePage {
	private ContentResolver resolver;
	private Object imageSource;

	public ScreenshotPreview(Context context,
			ContentResolver contentResolver, Intent intent,
			HashMap<String, Object> extras) {
		super(context, intent, extras);
		this.resolver = contentResolver;
		// The intent must not be null. Without the extra the source stays null and nothing is
		// decoded, so the page stays open until closed some other way.
		Bundle bundle = intent.getExtras();
		if(bundle != null) {
			imageSource = bundle.get("image_path");
		}
	}

	@Override
	public void onClickedView(View view) {
	}
	
	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		
		config.layoutRes = R.layout.lanvotec_imagepreviewanimation_layout;
	}

	@Override
	protected void onViewCreated(final Context context, View rootView) {
		super.onViewCreated(context, rootView);
		
		// Alpha 245 of 255 gives an almost opaque black backdrop.
		rootView.setBackgroundColor(Color.argb(245, 0, 0, 0));
		final ImageView imageView = (ImageView) rootView.findViewById(R.id.lanvotec_fullscreen_image);
		
		if(imageSource != null) {
			BitmapUtil.getExecutor().execute(new Runnable() {
				
				@Override
				public void run() {
					Bitmap bitmap = null;
					if(imageSource instanceof String) {
						String path = (String) imageSource;
						// Both decodes are bounded by 1440x1440. A source that is neither a String
						// nor a Uri leaves the bitmap null, which closes the page.
						bitmap = BitmapUtil.decodeFile(path, 720 * 2, 720 * 2);
					} else if(imageSource instanceof Uri) {
						Uri uri = (Uri) imageSource;
						bitmap = BitmapUtil.decodeUri(resolver, uri, 720 * 2, 720 * 2);
					}
					
					// The bitmap goes to the main looper, where the ImageView and the page
					// navigation are touched.
					Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
						
						@Override
						public boolean handleMessage(Message msg) {
							Bitmap bitmap = (Bitmap) msg.obj;
							// A failed decode (null) leaves nothing to show, so the preview
							// closes here.
							if(bitmap == null) {
								// The page may have been released while decoding ran; popping is
								// skipped then.
								if(!isReleased()) {
									getDefaultNavigator().popPage(context);
								}
								return false;
							}
							KTLog.debug("LanvotecScreenshot", "Preview screenshot,size=" + bitmap.getWidth() + "x" + bitmap.getHeight());
							imageView.setImageBitmap(bitmap);
							// Shrinks to 96% width and 97% height about the centre over 500 ms,
							// then plays once in reverse. After about a second in all,
							// onAnimationEnd closes the page.
							Animation animation = new ScaleAnimation(1.0f, 0.96f, 1.0f, 0.97f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							animation.setDuration(500);
							animation.setFillAfter(true);
							animation.setRepeatCount(1);
							animation.setRepeatMode(Animation.REVERSE);
							animation.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									if(!isReleased()) {
										getDefaultNavigator().popPage(context);
									}
								}
							});
							imageView.setAnimation(animation);
							animation.startNow();
							return false;
						}
					});
					handler.obtainMessage(0, bitmap).sendToTarget();
				}
			});
		}
		
		// The page content shows at once; the image appears later, when decoding finishes.
		showContentView();
	}
	
	@Override
	public void release(Context context) {
		resolver = null;
		imageSource = null;
		
		// Releases only the large bitmap cache; the pictures still shown elsewhere stay.
		BitmapCacheManager.getInstance();
		BitmapCacheManager.releaseLargeCache();
		
		super.release(context);
	}
	
}
