/*
 * Two static formatters: one turns milliseconds into a clock-style duration, the other turns a
 * Date into a compact timestamp for file names.
 */
package com.elmetia.tools;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    /** A play time or duration in ms as "m:ss", or "h:mm:ss" from one hour on. */
    public static String format(long millis) {
        // Negative input becomes 0, and fractions of a second are dropped: 3725999 ms gives
        // "1:02:05", and 65000 gives "1:05".
        long secs = Math.max(0, millis) / 1000;
        long hours = secs / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (secs % 3600) / 60, secs % 60);
        }
        return String.format(Locale.US, "%d:%02d", secs / 60, secs % 60);
    }

    /** A moment as "yyyyMMdd_HHmmss" (local time), as used in the names of saved images. */
    public static String format(Context context, Date date) {
        // A new SimpleDateFormat is made per call because its instances must not be shared between
        // threads. Locale.US keeps the digits Latin whatever the device language.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date);
    }
}
