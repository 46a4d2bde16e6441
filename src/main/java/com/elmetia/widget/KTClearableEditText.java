/*
 * The end drawable from the layout is captured once in the constructor and then added or removed
 * on every text change, so whatever is put in that slot later is overwritten. A touch clears the
 * field when it is released over the strip holding that drawable on the end side, which is the
 * left side in right-to-left layouts.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear button at its end (the end compound drawable set in the layout), shown
 * while there is text. Tapping it empties the field and tells the OnClearListener.
 */
public class KTClearableEditText extends EditText {

    public interface OnClearListener {
        void onClear(KTClearableEditText ktClearableEditText);
    }

    private OnClearListener onClearListener;
    private Drawable clearDrawable;

    public KTClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 2 of the relative drawables is the end slot; when it is null the field has no
        // clear button and onTouchEvent never clears.
        clearDrawable = getCompoundDrawablesRelative()[2];
        updateClearButton();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearButton();
            }
        });
    }

    public void setOnClearListener(OnClearListener listener) {
        this.onClearListener = listener;
    }

    private void updateClearButton() {
        Drawable[] d = getCompoundDrawablesRelative();
        // Keeps the start, top and bottom drawables and swaps only the end one; the call in the
        // constructor means an empty field starts without the button.
        setCompoundDrawablesRelativeWithIntrinsicBounds(d[0], d[1], length() > 0 ? clearDrawable : null, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP clears, so earlier events of the same touch still reach EditText. With
        // width 400, right padding 16 and a 48-pixel icon, x of 336 or more clears.
        if (clearDrawable != null && length() > 0 && event.getAction() == MotionEvent.ACTION_UP
                && (getLayoutDirection() == LAYOUT_DIRECTION_RTL
                        ? event.getX() <= getPaddingLeft() + clearDrawable.getIntrinsicWidth()
                        : event.getX() >= getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth())) {
            // Emptying the text runs afterTextChanged, which hides the button before the listener
            // is told.
            setText("");
            if (onClearListener != null) {
                onClearListener.onClear(this);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
