/*
 * Shows text in a TextView with images laid over parts of it. The text first goes through
 * EmojiHelper.convert. Every occurrence of each registered marker string then gets an ImageSpan of
 * its drawable, and a subclass may add more spans in onImageText before setText. Markers are kept
 * for all later setImageText calls, so they must be registered before the text is set.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elmetia.tools.EmojiHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * TextView that shows emoji keys in its text as the emoji images (EmojiHelper), and any marker
 * string set with setMarkerDrawable as that drawable.
 */
public class KTEmojiText extends TextView {

    /**
     * One drawable per marker. Setting a marker again replaces its drawable, and a null drawable
     * keeps the entry but draws nothing.
     */
    private final HashMap<String, Drawable> markerDrawables = new HashMap<String, Drawable>();

    public KTEmojiText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each later occurrence of marker in a text set with setImageText is drawn as the drawable.
     */
    public void setMarkerDrawable(String marker, Drawable drawable) {
        // ImageSpan draws the drawable inside its bounds, so a drawable with empty bounds is given
        // its intrinsic size.
        if (drawable != null && drawable.getBounds().isEmpty()) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        markerDrawables.put(marker, drawable);
    }

    public void setImageText(CharSequence text) {
        if (text == null) {
            setText(null);
            return;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(EmojiHelper.convert(getContext(), text));
        for (Map.Entry<String, Drawable> entry : markerDrawables.entrySet()) {
            if (entry.getValue() != null) {
                replaceWithImage(builder, entry.getKey(), entry.getValue());
            }
        }
        setText(onImageText(builder));
    }

    /**
     * Lets a subclass add its own images before the text is shown.
     */
    protected CharSequence onImageText(SpannableStringBuilder text) {
        return text;
    }

    /**
     * Puts an image span of the drawable over every occurrence of key in text.
     */
    protected static void replaceWithImage(SpannableStringBuilder text, String key, Drawable drawable) {
        // An empty key would be found at the same index again and again, and the loop below would
        // never end.
        if (key == null || key.length() == 0) {
            return;
        }
        // The search runs on a plain copy. Spans leave the characters unchanged, so the indices
        // found here stay valid in the builder.
        String plain = text.toString();
        int start = plain.indexOf(key);
        while (start >= 0) {
            text.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), start, start + key.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Searching resumes after the match, so matches never overlap: key "::" in ":::" is
            // spanned once, at index 0.
            start = plain.indexOf(key, start + key.length());
        }
    }
}
