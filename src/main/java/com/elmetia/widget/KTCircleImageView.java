/*
 * Supplies only the shape step for KTShapeImageView, which passes in the rectangles and paints.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * Draws the image as a circle inside the view's padded area.
 */
public class KTCircleImageView extends KTShapeImageView {

    public KTCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    protected void drawShape(Canvas canvas, RectF viewRect, RectF imageRect, Paint borderPaint,
            Paint bitmapPaint) {
        // Half the shorter side centres the circle in a non-square area: 120 by 80 gives radius
        // 40.
        float radius = Math.min(imageRect.width(), imageRect.height()) / 2f;
        canvas.drawCircle(imageRect.centerX(), imageRect.centerY(), radius, bitmapPaint);
    }
}
