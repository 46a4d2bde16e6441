/*
 * Draws the recording seconds and a volume bar directly on a Canvas. Each setter stores its value
 * and calls invalidate, and onDraw then paints both items with the one reused Paint. All positions
 * scale with the view's size.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Recording indicator of the chat voice input: the seconds recorded and a volume bar. State 0 is
 * recording, 1 "release to cancel" (red), 2 cancelled (no bar).
 */
public class ChatVolumeView extends View {

    private int state;
    private int seconds;
    private int volume;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChatVolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public void setInputTime(int seconds) {
        this.seconds = seconds;
        invalidate();
    }

    /**
     * @param volume 0..100
     */
    public void setInputVolume(int volume) {
        // Values outside 0..100 are clamped to it, so the bar never grows past its 80% width.
        this.volume = Math.max(0, Math.min(100, volume));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Red only in state 1. Any other state draws in white.
        paint.setColor(state == 1 ? Color.RED : Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(h / 5f);
        // The text is a fifth of the height, centred horizontally, with its baseline at a third of
        // the height and a " after the seconds.
        canvas.drawText(seconds + "\"", w / 2f, h / 3f, paint);
        if (state != 2) {
            // The bar spans up to 80% of the width and is centred. Example: w=200 and volume 50
            // give barWidth 80, drawn from x 60 to 140, between 60% and 70% of the height.
            float barWidth = w * 0.8f * volume / 100f;
            canvas.drawRect((w - barWidth) / 2f, h * 0.6f, (w + barWidth) / 2f, h * 0.7f, paint);
        }
    }
}
