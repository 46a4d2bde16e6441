/*
 * Links a password EditText to a Button through a TextCondition with validators and a ViewEnabler,
 * then checks that the button's enabled state follows each text change. The second test calls the
 * static email, username and required validators directly, passing null as their second argument.
 */
package com.elmetia.condition;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValidatorsTest {

    @Test
    public void passwordRulesEnableTheButton() {
        EditText password = new EditText(RuntimeEnvironment.getApplication());
        Button done = new Button(RuntimeEnvironment.getApplication());
        TextCondition condition = new TextCondition(password);
        condition.addValidator(Validators.defaults());
        condition.addValidator(new LengthValidator(6, 18));
        ViewEnabler enabler = new ViewEnabler(done);
        enabler.addCondition(condition);
        // Refresh evaluates the conditions once before any text change, so the empty field starts
        // with the button disabled.
        enabler.refresh();
        assertFalse(done.isEnabled());

        // From here no refresh is called: every setText alone must update the button. "abc12" has
        // 5 characters, one below the minimum of 6.
        password.setText("abc12");
        assertFalse(done.isEnabled());
        password.setText("abc123");
        assertTrue(done.isEnabled());
        // At 7 characters "abc 123" is long enough, so the space alone, rejected by the default
        // validators, disables the button.
        password.setText("abc 123");
        assertFalse(done.isEnabled());
        // 19 characters, one above the maximum of 18.
        password.setText("abcdefghij123456789");
        assertFalse(done.isEnabled());
    }

    @Test
    public void emailAndUsernameRules() {
        assertTrue(EmailCondition.create().validate("a.b-c@mail.example.com", null));
        // A domain without a dot fails, and so does a space in the local part.
        assertFalse(EmailCondition.create().validate("a.b@example", null));
        assertFalse(EmailCondition.create().validate("a b@example.com", null));

        // A username may be a plain word or an email address, but not contain a space or be empty.
        assertTrue(UsernameValidator.create().validate("player01", null));
        assertTrue(UsernameValidator.create().validate("player@example.com", null));
        assertFalse(UsernameValidator.create().validate("player 01", null));
        assertFalse(UsernameValidator.create().validate("", null));

        // A value made only of spaces counts as missing.
        assertFalse(Validators.required().validate("   ", null));
        assertTrue(Validators.required().validate("x", null));
    }
}
