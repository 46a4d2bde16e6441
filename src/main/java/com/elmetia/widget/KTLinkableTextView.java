/*
 * Turns chosen words in a TextView's text into tappable links. addLinkText collects the words, and
 * setLinkableText spans each occurrence with a ClickableSpan that reports the word to the
 * listener. Words take effect only on the next setLinkableText call, and none can be removed.
 */
package com.elmetia.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * TextView in which some words are links. The link words are added with addLinkText, then the
 * whole text is set with setLinkableText; every place a link word occurs in the text is drawn as a
 * link, and tapping it calls the OnTextLinkClickListener with that word.
 */
public class KTLinkableTextView extends TextView {

    public interface OnTextLinkClickListener {
        void onTextLinkClick(View v, String linkText);
    }

    /**
     * Kept in insertion order; the same word may be added twice.
     */
    private final ArrayList<String> linkTexts = new ArrayList<String>();
    private OnTextLinkClickListener onTextLinkClickListener;

    public KTLinkableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTextLinkClickListener(OnTextLinkClickListener listener) {
        this.onTextLinkClickListener = listener;
    }

    public void addLinkText(String linkText) {
        // Empty words are dropped, because indexOf("") would match at the same index forever in
        // setLinkableText.
        if (linkText != null && linkText.length() > 0) {
            linkTexts.add(linkText);
        }
    }

    public void setLinkableText(CharSequence text) {
        if (text == null) {
            setText(null);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        String plain = text.toString();
        for (final String linkText : linkTexts) {
            int start = plain.indexOf(linkText);
            while (start >= 0) {
                // Each occurrence gets its own span. The listener is read at tap time, so it may
                // be set after the text.
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (onTextLinkClickListener != null) {
                            onTextLinkClickListener.onTextLinkClick(KTLinkableTextView.this, linkText);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // super applies the link colour and underline; the underline is then set
                        // explicitly on top of that.
                        super.updateDrawState(ds);
                        ds.setUnderlineText(true);
                    }
                }, start, start + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Searching resumes after the match, so the occurrences of one word never overlap.
                start = plain.indexOf(linkText, start + linkText.length());
            }
        }
        setText(spannable);
        // A ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
        setMovementMethod(LinkMovementMethod.getInstance());
        // The links show no pressed background after the tap.
        setHighlightColor(0);
    }
}
