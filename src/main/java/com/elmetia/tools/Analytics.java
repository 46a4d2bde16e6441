package com.elmetia.tools;

/**
 * UI helper (in spite of its name: the analytics events are com.elmetia.analytics.Analytics). Its
 * toast and format calls are those of Tools.
 */
public class Analytics {

    public static void showToast(String text) {
        Tools.showToast(text);
    }

    public static void showToast(int resId) {
        Tools.showToast(resId);
    }

    public static String format(String format, Object... args) {
        return Tools.format(format, args);
    }

    /** Digits grouped from the right with commas, groupSize at a time: ("1234567", 3) -> "1,234,567". */
    public static String formatNumber(String digits, int groupSize) {
        if (digits == null || groupSize <= 0) {
            return digits;
        }
        int start = digits.startsWith("-") ? 1 : 0;
        StringBuilder sb = new StringBuilder(digits);
        for (int i = digits.length() - groupSize; i > start; i -= groupSize) {
            sb.insert(i, ',');
        }
        return sb.toString();
    }
}
