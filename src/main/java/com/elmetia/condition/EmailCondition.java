/*
 * Checks that a value's text is an email address, ignoring the dependency argument.
 */
package com.elmetia.condition;

import java.util.regex.Pattern;

/**
 * Accepts an email address (the same rule as the email checks of the pages).
 */
public class EmailCondition implements Condition.Validator {

    static final Pattern EMAIL = Pattern.compile("^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$");

    public static EmailCondition create() {
        return new EmailCondition();
    }

    @Override
    public boolean validate(Object statement, Object dependency) {
        return statement != null && EMAIL.matcher(statement.toString()).matches();
    }
}
