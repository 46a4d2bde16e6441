/*
 * Provides factory methods for the common validators as new anonymous instances; both ignore the
 * dependency argument.
 */
package com.elmetia.condition;

import java.util.regex.Pattern;

/**
 * The common text validators.
 */
public class Validators {

    private static final Pattern PASSWORD_CHARACTERS = Pattern.compile("^[a-zA-Z0-9]+$");

    /**
     * @return a validator accepting text with at least one non-blank character
     */
    public static Condition.Validator required() {
        return new Condition.Validator() {
            @Override
            public boolean validate(Object statement, Object dependency) {
                // Trimming makes whitespace-only text fail: "   " is rejected, while " a " passes.
                return statement != null && statement.toString().trim().length() > 0;
            }
        };
    }

    /**
     * @return the default password rule: letters and digits only, not empty
     */
    public static Condition.Validator defaults() {
        return new Condition.Validator() {
            @Override
            public boolean validate(Object statement, Object dependency) {
                // "abc123" passes, while "abc 123" and "pass!" fail. The + in the pattern makes
                // the empty string fail as well.
                return statement != null && PASSWORD_CHARACTERS.matcher(statement.toString()).matches();
            }
        };
    }
}
