/*
 * Shows an image cut to the shape of a mask bitmap. The source is drawn into an area inset by
 * maskInset. The mask is then drawn over the full area with DST_IN, which keeps source pixels only
 * where the mask has alpha, and the result replaces the shown bitmap. setImageBitmap records the
 * source and setMask the mask, and either one re-runs the composite once both exist.
 */
package com.elmetia.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class KTMaskableImageView extends ImageView {
	
	private Bitmap maskBitmap;
	private Bitmap sourceBitmap;
	private boolean maskPending;
	private int maskInset;
	
	private void applyMask(Bitmap mask) {
		maskBitmap = mask;
		if (maskBitmap == null || sourceBitmap == null) {
			return;
		}
		int w = maskBitmap.getWidth();
		int sw = sourceBitmap.getWidth();
		w = Math.max(w, sw);
		// Output is as wide as the wider of mask and source and keeps the mask's aspect ratio: a
		// 100×50 mask with a 200-wide source gives 200×100.
		int h = maskBitmap.getHeight() * w / maskBitmap.getWidth();
		Rect rect = new Rect(0, 0, w, h);
		// A zero-area result is retried on the next onDraw through maskPending.
		if (rect.width() == 0 || rect.height() == 0) {
			maskPending = true;
			return;
		}
		Rect srcRect = new Rect(maskInset, maskInset, w-maskInset, h-maskInset);
		Bitmap bmp = Bitmap.createBitmap(rect.width(), rect.height(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		
		canvas.drawBitmap(sourceBitmap, null, srcRect, new Paint(Paint.ANTI_ALIAS_FLAG));
		canvas.drawBitmap(maskBitmap, null, rect, p);
		p.setXfermode(null);
		
		// Calls super so the composite does not overwrite sourceBitmap through the override below.
		super.setImageBitmap(bmp);
		this.invalidate();
	}
	
	public KTMaskableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setMask(Bitmap mask, int inset) {
		// A non-positive inset keeps the previous one.
		if(inset > 0){
			maskInset = inset;
		}
		applyMask(mask);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if (maskPending) {
			maskPending = false;
			applyMask(maskBitmap);
		}
		super.onDraw(canvas);
	}
	
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			maskBitmap = null;
			sourceBitmap = null;
			super.setImageBitmap(null);
		} else {
			sourceBitmap = bitmap;
			super.setImageBitmap(bitmap);
			applyMask(maskBitmap);
		}
	}
	
	@Override
	public void setImageResource(int resId) {
		Resources res = this.getContext().getResources();
		Drawable drawable = res.getDrawable(resId);
		// Only bitmap drawables pass through setImageBitmap and get masked; others reach ImageView
		// unmasked and leave sourceBitmap unchanged.
		if(drawable != null && drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable  )drawable).getBitmap();
			setImageBitmap(bitmap);
		} else {
			super.setImageResource(resId);
		}
	}
	
}
