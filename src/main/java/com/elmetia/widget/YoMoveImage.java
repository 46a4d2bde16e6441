/*
 * Keeps the image's placement in the ImageView matrix and changes it only through copies. fitImage
 * builds a fresh scale-and-centre matrix and records its scale as fitScale. onScale scales the
 * current matrix around the pinch focus within the limits, and onScroll translates it. Gestures
 * are ignored until setImageReady(true) or setViewport has marked the image ready and a drawable
 * is present.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose image can be moved with a finger and zoomed with two, through the image
 * matrix. Once the image is ready it is fitted, centred, into the view (or the viewport set with
 * setViewport); the zoom stays between minScale and maxScale times that fitted scale. With
 * zoomEnabled off it behaves as a plain ImageView (taps still click).
 */
public class YoMoveImage extends ImageView {

    public boolean zoomEnabled = true;
    public float minScale = 1f;
    public float maxScale = 4f;

    private boolean imageReady;
    /**
     * The scale that fits the whole drawable into the viewport; 1 until fitImage has run.
     */
    private float fitScale = 1f;
    private int viewportWidth;
    private int viewportHeight;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public YoMoveImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // A copy, so the ImageView's matrix changes only through applyMatrix.
                Matrix matrix = new Matrix(getImageMatrix());
                float[] values = new float[9];
                matrix.getValues(values);
                // The matrices built here hold only scale and translation, so MSCALE_X reads the
                // current zoom.
                float scale = values[Matrix.MSCALE_X];
                float factor = detector.getScaleFactor();
                // The factor is cut so the zoom lands exactly on a limit. With fitScale 0.5 and
                // maxScale 4 the cap is 2, so at zoom 1.8 a factor of 1.5 becomes 2 / 1.8, about
                // 1.11.
                if (scale * factor < minScale * fitScale) {
                    factor = minScale * fitScale / scale;
                } else if (scale * factor > maxScale * fitScale) {
                    factor = maxScale * fitScale / scale;
                }
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix(matrix);
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Matrix matrix = new Matrix(getImageMatrix());
                // distanceX and distanceY are the last position minus the new one, so they are
                // negated to move the image with the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                applyMatrix(matrix);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    /**
     * Marks whether the drawable is loaded. A ready image is fitted, centred, into the viewport
     * and takes the move and zoom gestures.
     */
    public void setImageReady(boolean ready) {
        imageReady = ready;
        if (ready) {
            fitImage();
        }
    }

    /**
     * Sets the area the image is fitted into (the view may not be laid out yet), then
     * setImageReady(ready).
     */
    public void setViewport(boolean ready, int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
        setImageReady(ready);
    }

    public void applyMatrix(Matrix matrix) {
        // ImageView applies the image matrix only with scale type MATRIX.
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
        // The matrix may be the one getImageMatrix returned, changed in place, which
        // setImageMatrix sees as unchanged.
        invalidate();
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        // An explicit viewport wins over the view size, which is 0 before layout.
        int width = viewportWidth > 0 ? viewportWidth : getWidth();
        int height = viewportHeight > 0 ? viewportHeight : getHeight();
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) {
            return;
        }
        // The smaller ratio fits both sides. A 500x500 image in a 1000x800 view gets scale 1.6, is
        // drawn at 800x800, and is moved by (100, 0) to centre it.
        float scale = Math.min(width / (float) dw, height / (float) dh);
        fitScale = scale;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((width - dw * scale) / 2f, (height - dh * scale) / 2f);
        applyMatrix(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // An image made ready before layout is fitted once the view has a size.
        if (imageReady && viewportWidth <= 0) {
            // The fit is redone only when there is no explicit viewport, since an explicit one
            // does not depend on the view size.
            fitImage();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomEnabled || !imageReady || getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // The scale detector sees every event first. While a pinch is in progress the gesture
        // detector is skipped, so two fingers zoom without also panning.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }
}
