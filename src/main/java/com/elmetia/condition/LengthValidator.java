/*
 * Checks a value's text length against inclusive bounds and ignores the dependency argument.
 */
package com.elmetia.condition;

/**
 * Accepts text whose length is within [min, max], both ends included. Null counts as empty.
 */
public class LengthValidator implements Condition.Validator {

    private final int min;
    private final int max;

    public LengthValidator(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public boolean validate(Object statement, Object dependency) {
        // For example, with min 1 and max 3, "abc" passes and "abcd" fails. Null counts as length
        // 0, so it passes whenever min is 0.
        int length = statement == null ? 0 : statement.toString().length();
        return length >= min && length <= max;
    }
}
