/*
 * Turns emoji characters in text into image spans drawn from a process-wide bitmap cache. convert
 * looks for each keyboard key in the text, and for every hit wraps a BitmapDrawable of
 * getEmojiBitmap's cached bitmap in an ImageSpan over those characters. reset empties the cache,
 * so the bitmaps are drawn again on next use. The cache methods synchronize on the class, while
 * convert itself does not and reaches the cache only through getEmojiBitmap.
 */
package com.elmetia.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.lanvotec.util.SysUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The emoji of the emoji keyboard: each key is the emoji's own unicode text. Keys are drawn
 * into bitmaps (kept until reset()) and shown in text as image spans.
 */
public class EmojiHelper {

    /** stands in text for an inline image that the text view draws (KTEmojiText markers) */
    public static final String IMAGE_MARKER = "\uFFFC";

    /** the keys of the emoji keyboard, in keyboard order */
    public static final List<String> emojiKeys = new ArrayList<String>(Arrays.asList(
            "\ud83d\ude00", "\ud83d\ude01", "\ud83d\ude02", "\ud83d\ude03", "\ud83d\ude04",
            "\ud83d\ude05", "\ud83d\ude06", "\ud83d\ude09", "\ud83d\ude0a", "\ud83d\ude0b",
            "\ud83d\ude0d", "\ud83d\ude0e", "\ud83d\ude0f", "\ud83d\ude12", "\ud83d\ude14",
            "\ud83d\ude18", "\ud83d\ude1c", "\ud83d\ude1d", "\ud83d\ude21", "\ud83d\ude22",
            "\ud83d\ude2d", "\ud83d\ude31", "\ud83d\ude33", "\ud83d\ude37", "\ud83d\udc4d",
            "\ud83d\udc4e", "\ud83d\udc4f", "\ud83d\ude4f", "\ud83d\udcaa", "\ud83c\udf89",
            "\ud83c\udf39", "\ud83c\udf7a", "\ud83c\udfae", "\ud83d\udd25", "\ud83d\udca9",
            "\u2600", "\u2601", "\u2614", "\u26bd", "\u2764"));

    /**
     * Side of a cached bitmap in dp. convert scales the drawable to 20 dp, so each image is drawn
     * larger than it is shown.
     */
    private static final int EMOJI_DP = 32;
    /**
     * Keyed by the emoji text; it grows by one bitmap per distinct key until reset.
     */
    private static final HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

    /**
     * The emoji drawn into a square bitmap (cached per key).
     */
    public static synchronized Bitmap getEmojiBitmap(Context context, String key) {
        Bitmap bitmap = bitmaps.get(key);
        if (bitmap == null) {
            // The pixel size comes from the context of the first call for a key; later calls reuse
            // that bitmap whatever their context.
            int size = SysUtils.dipToPx(context, EMOJI_DP);
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The glyph's text size is 80% of the square's side: 32 dp at 3x density is 96 px,
            // giving 76.8 px text.
            paint.setTextSize(size * 0.8f);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // ascent is negative and descent positive, so subtracting their mean from the centre
            // line puts the glyph's vertical middle at the square's centre.
            canvas.drawText(key, size / 2f, size / 2f - (fm.ascent + fm.descent) / 2f, paint);
            bitmaps.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * The text with every emoji key in it shown as its image, sized to the text line.
     */
    public static CharSequence convert(Context context, CharSequence text) {
        if (text == null) {
            return null;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        String plain = text.toString();
        // Every emoji span is a 20 dp square, whatever the size of the surrounding text.
        int size = SysUtils.dipToPx(context, 20);
        for (String key : emojiKeys) {
            // Searching the unchanged plain string keeps indices valid, because setting spans
            // never changes the builder's characters.
            int index = plain.indexOf(key);
            while (index >= 0) {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                        getEmojiBitmap(context, key));
                drawable.setBounds(0, 0, size, size);
                // Passing the key as the span's source keeps the emoji's text attached to the
                // image.
                builder.setSpan(new ImageSpan(drawable, key), index, index + key.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Resuming the search after the end of each match finds every occurrence without
                // overlap.
                index = plain.indexOf(key, index + key.length());
            }
        }
        return builder;
    }

    /**
     * Drops the drawn emoji (when the chat page goes away).
     */
    public static synchronized void reset() {
        bitmaps.clear();
    }
}
