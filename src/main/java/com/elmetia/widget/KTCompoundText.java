/*
 * Hooks into KTEmojiText through onImageText, which receives the text as a SpannableStringBuilder.
 * The map is read each time the hook runs, so a new map only affects text set afterwards.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

/**
 * KTEmojiText that also draws bitmaps inside its text: each key of the map set with
 * setTextImageMap is shown, where it occurs in the text of setImageText, as its bitmap scaled to
 * the text height.
 */
public class KTCompoundText extends KTEmojiText {

    private HashMap<String, Bitmap> textImageMap;

    public KTCompoundText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextImageMap(HashMap<String, Bitmap> textImageMap) {
        this.textImageMap = textImageMap;
    }

    @Override
    protected CharSequence onImageText(SpannableStringBuilder text) {
        if (textImageMap != null) {
            int height = (int) getTextSize();
            for (Map.Entry<String, Bitmap> entry : textImageMap.entrySet()) {
                Bitmap bitmap = entry.getValue();
                // Skipping zero-height bitmaps also prevents a division by zero when computing the
                // width.
                if (bitmap == null || bitmap.getHeight() == 0) {
                    continue;
                }
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                // Keeps the aspect ratio at text height: a 64 by 32 bitmap with 20-pixel text
                // becomes 40 by 20; integer division rounds down.
                drawable.setBounds(0, 0, bitmap.getWidth() * height / bitmap.getHeight(), height);
                replaceWithImage(text, entry.getKey(), drawable);
            }
        }
        return text;
    }
}
