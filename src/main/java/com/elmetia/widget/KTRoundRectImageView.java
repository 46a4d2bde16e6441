/*
 * Shape image view that fills imageRect with the shader paint as a rounded rectangle of the set
 * radius and never draws borderPaint. Border width is set to 0, so imageRect covers the whole
 * padded area. The radius starts at 0, which gives square corners.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class KTRoundRectImageView extends KTShapeImageView {

    private float radius;

    public KTRoundRectImageView(Context context) {
        this(context, null, 0);
    }

    public KTRoundRectImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KTRoundRectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBorderWidth(0);
    }

    @Override
    protected void drawShape(Canvas canvas,
                             RectF viewRect,
                             RectF imageRect,
                             Paint borderPaint,
                             Paint bitmapPaint) {
        canvas.drawRoundRect(imageRect, radius, radius, bitmapPaint);
    }

    /**
     * Requests no redraw; the new radius shows on the next draw.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }
}
