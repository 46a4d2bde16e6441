/*
 * Checks that a value's text is a valid login name, rejecting null and ignoring the dependency
 * argument.
 */
package com.elmetia.condition;

import java.util.regex.Pattern;

/**
 * Accepts a login name: a username (letters and digits, which also covers a phone number) or an
 * email address. The length is left to a LengthValidator.
 */
public class UsernameValidator implements Condition.Validator {

    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9]+$");

    public static UsernameValidator create() {
        return new UsernameValidator();
    }

    @Override
    public boolean validate(Object statement, Object dependency) {
        if (statement == null) {
            return false;
        }
        String text = statement.toString();
        return USERNAME.matcher(text).matches() || EmailCondition.EMAIL.matcher(text).matches();
    }
}
