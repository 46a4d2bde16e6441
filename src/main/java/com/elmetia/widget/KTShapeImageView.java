/*
 * Base image view that turns whatever image is set into a bitmap and paints it through a
 * BitmapShader, scaled center-crop into imageRect. The shape itself is left to a subclass's
 * drawShape. Every setImage call stores the bitmap and calls updateShader, which builds the shader
 * and paints and computes viewRect (the padded bounds) and imageRect (viewRect inset by the border
 * unless the border overlays). Size changes rebuild the same state, so the shader follows the
 * current bounds. Scale type is fixed at CENTER_CROP and adjustViewBounds cannot be enabled;
 * touches can dim the image while pressed.
 */
package com.elmetia.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.KTLog;

public abstract class KTShapeImageView extends ImageView {

  private static final ScaleType defaultScaleType = ScaleType.CENTER_CROP;
  private static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

  /**
   * ImageView's constructor can set an image, such as an XML src, before this class's constructor
   * body runs. isReady stays false until initView, so updateShader only records setupPending then;
   * these fields have no initializers, so values written during the super constructor survive.
   */
  private boolean isReady;
  private boolean setupPending;
  private boolean hasClickListener;

  private Bitmap bitmap;
  private BitmapShader shader;

  private int bitmapWidth;
  private int bitmapHeight;

  private ColorFilter colorFilter;

  private final RectF imageRect = new RectF();
  private final RectF viewRect = new RectF();
  private final Matrix shaderMatrix = new Matrix();
  private final Paint bitmapPaint = new Paint();
  private final Paint borderPaint = new Paint();

  private boolean touchFeedbackEnabled;
  private int borderColor = Color.WHITE;
  private boolean borderOverlay;
  /**
   * Border thickness in pixels; imageRect is inset by it on each side unless borderOverlay is
   * true.
   */
  protected int borderWidth = 2;

  public KTShapeImageView(Context context) {
    super(context);
    initView();
  }

  public KTShapeImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public KTShapeImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Reset the defaults by re-assigning the values
    borderWidth = 2;
    borderColor = Color.WHITE;
    borderOverlay = false;
    initView();
  }

  /**
   * Non-bitmap drawables are rendered at their intrinsic size, or into a 2×2 bitmap when they have
   * none (such as colours). If memory runs out, the error is
   * logged and null is returned.
   */
  private Bitmap getBitmapFromDrawable(Drawable drawable) {
    Bitmap newBitmap = null;
    if (drawable == null) {
      return newBitmap;
    }
    if (drawable instanceof BitmapDrawable) {
      newBitmap = ((BitmapDrawable) drawable).getBitmap();
    } else {
      try {
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 2;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 2;
        Bitmap created = Bitmap.createBitmap(width, height, bitmapConfig);
        Canvas canvas = new Canvas(created);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        newBitmap = created;
      } catch (OutOfMemoryError e) {
          KTLog.error("OutOfMemoryError", "getBitmapFromDrawable");
      }
    }
    return newBitmap;
  }

  /**
   * Runs any shader build deferred during the super constructor; the view has no size yet here, so
   * onSizeChanged rebuilds it with real bounds.
   */
  private void initView() {
    super.setScaleType(defaultScaleType);
    isReady = true;
    if (setupPending) {
      updateShader();
      setupPending = false;
    }
  }

  private void updateShader() {
    if (!isReady) {
      setupPending = true;
      return;
    }

    // Without a bitmap the previous shader stays on bitmapPaint and the rects are left as they
    // were.
    if (bitmap == null) {
      return;
    }
    shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    bitmapPaint.setAntiAlias(true);
    bitmapPaint.setShader(shader);

    // The border paint fills, so a subclass draws the border as a filled shape, with the image
    // kept inside the inset imageRect.
    borderPaint.setStyle(Paint.Style.FILL);
    borderPaint.setAntiAlias(true);
    borderPaint.setColor(borderColor);

    bitmapHeight = bitmap.getHeight();
    bitmapWidth = bitmap.getWidth();

    viewRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
        getHeight() - getPaddingBottom());

    imageRect.set(viewRect);
    if (!borderOverlay) {
      imageRect.inset(borderWidth, borderWidth);
    }
    updateShaderMatrix();
    invalidate();
  }

  private void updateShaderMatrix() {
    float scale;
    float dx = 0;
    float dy = 0;

    shaderMatrix.set(null);

    // Compares aspect ratios by cross-multiplying. A relatively wider bitmap is scaled to the
    // rect's height and centred horizontally; otherwise it is scaled to the width and centred
    // vertically. Example: a 200×100 bitmap in a 100×100 rect gives 20000 > 10000, so scale 1 and
    // dx -50, shifting it 50 pixels left so its middle shows.
    if (bitmapWidth * imageRect.height() > imageRect.width() * bitmapHeight) {
      scale = imageRect.height() / (float) bitmapHeight;
      dx = (imageRect.width() - bitmapWidth * scale) * 0.5f;
    } else {
      scale = imageRect.width() / (float) bitmapWidth;
      dy = (imageRect.height() - bitmapHeight * scale) * 0.5f;
    }

    shaderMatrix.setScale(scale, scale);
    // Offsets are rounded to whole pixels, then moved to imageRect's origin because the shader
    // works in view coordinates.
    shaderMatrix.postTranslate((int) (dx + 0.5f) + imageRect.left,
        (int) (dy + 0.5f) + imageRect.top);
    shader.setLocalMatrix(shaderMatrix);
  }

  protected abstract void drawShape(Canvas canvas, RectF viewRect, RectF imageRect,
                                    Paint borderPaint, Paint bitmapPaint);

  public int getBorderColor() {
    return borderColor;
  }

  public int getBorderWidth() {
    return borderWidth;
  }

  /**
   * Always reports CENTER_CROP, the only scaling updateShaderMatrix implements.
   */
  @Override
  public ScaleType getScaleType() {
    return defaultScaleType;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // super.onDraw is never called; the subclass draws everything.
    if (getDrawable() == null) {
      return;
    }
    drawShape(canvas, viewRect, imageRect, borderPaint, bitmapPaint);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    updateShader();
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Dims to half alpha while pressed only with a click listener or touch feedback enabled. Super
    // always receives the event, but returning false otherwise means later events of the gesture
    // are not delivered here after ACTION_DOWN.
    if (hasClickListener || touchFeedbackEnabled) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          bitmapPaint.setAlpha(128);
          invalidate();
          break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_OUTSIDE:
          bitmapPaint.setAlpha(255);
          invalidate();
          break;
      }
    }
    super.onTouchEvent(event);

    return hasClickListener || touchFeedbackEnabled;
  }

  @Override
  public void setAdjustViewBounds(boolean adjustViewBounds) {
    // false is ignored without reaching ImageView.
    if (adjustViewBounds) {
      throw new IllegalArgumentException("adjustViewBounds not supported.");
    }
  }

  /**
   * Only the paint colour changes, so the shader and rects need no rebuild.
   */
  public void setBorderColor(int borderColor) {
    if (borderColor == this.borderColor) {
      return;
    }
    this.borderColor = borderColor;
    borderPaint.setColor(this.borderColor);
    invalidate();
  }

  public void setBorderColorResource(int borderColorRes) {
    setBorderColor(getContext().getResources().getColor(borderColorRes));
  }

  public void setBorderOverlay(boolean borderOverlay) {
    if (borderOverlay == this.borderOverlay) {
      return;
    }
    this.borderOverlay = borderOverlay;
    updateShader();
  }

  public void setBorderWidth(int borderWidth) {
    if (borderWidth == this.borderWidth) {
      return;
    }
    this.borderWidth = borderWidth;
    updateShader();
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    // Compared by reference, so an equal but distinct filter object is still applied.
    if (cf == this.colorFilter) {
      return;
    }
    this.colorFilter = cf;
    bitmapPaint.setColorFilter(this.colorFilter);
    invalidate();
  }

  @Override
  public void setImageBitmap(Bitmap bm) {
    // super runs first so the new drawable is in place before the shader is rebuilt from the
    // bitmap.
    super.setImageBitmap(bm);
    bitmap = bm;
    updateShader();
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    bitmap = getBitmapFromDrawable(drawable);
    updateShader();
  }

  @Override
  public void setImageResource(int resId) {
    // The drawable is read back through getDrawable once super has resolved the resource;
    // setImageURI below does the same.
    super.setImageResource(resId);
    bitmap = getBitmapFromDrawable(getDrawable());
    updateShader();
  }

  @Override
  public void setImageURI(Uri uri) {
    super.setImageURI(uri);
    bitmap = getBitmapFromDrawable(getDrawable());
    updateShader();
  }

  @Override
  public void setOnClickListener(View.OnClickListener listener) {
    super.setOnClickListener(listener);
    // Tracked so onTouchEvent knows whether to consume touches and dim while pressed.
    hasClickListener = (listener != null);
  }

  @Override
  public void setScaleType(ScaleType scaleType) {
    // Any type but CENTER_CROP is rejected; CENTER_CROP itself is ignored, as initView already set
    // it.
    if (scaleType != defaultScaleType) {
      throw new IllegalArgumentException(
          String.format("ScaleType %s not supported.", scaleType));
    }
  }

  public void setTouchFeedbackEnabled(boolean touchFeedbackEnabled) {
    this.touchFeedbackEnabled = touchFeedbackEnabled;
  }
}
