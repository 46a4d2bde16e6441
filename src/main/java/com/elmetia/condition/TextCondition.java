package com.elmetia.condition;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

public class TextCondition extends Condition implements TextWatcher {

    // the target view (EditText or TextView) that contains the condition
    private TextView textView;

    /**
     * binds a TextView that contains the condition
     * 
     * @param text TextView
     */
    public TextCondition(TextView text) {
        textView = text;
        // Only an EditText is watched for edits; a plain TextView is only evaluated when the group
        // refreshes.
        if (textView instanceof EditText) {
            ((EditText) textView).addTextChangedListener(this);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elmetia.condition.Condition#evaluate()
     */
    @Override
    public boolean evaluate() {
        CharSequence currentValue = textView.getText();

        // Validators run in insertion order and stop at the first failure. With no validators the
        // condition is always met.
        for (Validator r : getValidators()) {
            if (!r.validate(currentValue, null)) {
                return false;
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int,
     * int, int)
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    @Override
    public void afterTextChanged(Editable s) {
        // This runs after every edit, so the bound groups re-apply their state on each keystroke.
        notifyGroups();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int,
     * int, int)
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void release() {
        // The listener is detached before the view reference is dropped, so later edits do not
        // call into a released condition.
        if (textView instanceof EditText) {
            ((EditText) textView).removeTextChangedListener(this);
        }
        textView = null;
        super.release();
    }
}
