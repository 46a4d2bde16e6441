/*
 * Static helpers shared by the SDK's pages. Toasts are posted to the main looper so any thread can
 * show them. Several formatters turn counts, elapsed times and remaining seconds into display
 * strings using the SDK's string resources. A few more helpers keep small process-wide state: a
 * click debounce timestamp, a friend-request count in preferences, and the channel and username
 * the game sets in memory.
 */
package com.elmetia.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvotec.util.PreferenceHelper;
import com.elmetia.core.AppContext;
import com.elmetia.sdk.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * UI and text helpers: toasts, formatting, sized image URLs.
 */
public class Tools {

    /**
     * Bound to the main looper, so posted toasts are shown on the UI thread even when showToast is
     * called from a worker.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Clicks closer together than this are taken as one. */
    private static final long FAST_CLICK_INTERVAL = 500;
    /**
     * 0 means no click has been accepted yet.
     */
    private static long lastClickTime;

    /** Shows a short toast from any thread. */
    public static void showToast(final String text) {
        // Null or empty text shows nothing.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(int resId) {
        showToast(AppContext.getContext().getString(resId));
    }

    /** String.format in the default locale; the format is returned unchanged when args don't fit it. */
    public static String format(String format, Object... args) {
        // A null format returns null instead of throwing.
        if (format == null) {
            return null;
        }
        try {
            return String.format(Locale.getDefault(), format, args);
        } catch (java.util.IllegalFormatException e) {
            // This also covers too few arguments (MissingFormatArgumentException is an
            // IllegalFormatException). Example: format("%d", "x") returns "%d".
            return format;
        }
    }

    /**
     * The URL of an image on the image service scaled to fit w x h (the service's
     * "imageView2/1/w/W/h/H" crop-to-size parameter). Non-http URLs (local files) and sizes <= 0 are
     * returned as given; a null or empty URL gives null.
     */
    public static String getThumbnailUrl(String url, int width, int height) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (width <= 0 || height <= 0 || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + "imageView2/1/w/" + width + "/h/" + height;
    }

    /**
     * How long ago time (ms) was: "just now" under a minute, then minutes, hours, days up to a
     * week, then the date.
     */
    public static String formatTime(Context context, long timeMillis) {
        Resources res = context.getResources();
        // A time in the future gives a negative diff, which shows as "just now".
        long diff = System.currentTimeMillis() - timeMillis;
        if (diff < 60 * 1000L) {
            return res.getString(R.string.kt_util_just_now);
        }
        // Integer division truncates at each step. Example: 90 minutes shows as 1 hour, and 47
        // hours as 1 day.
        long minutes = diff / (60 * 1000L);
        if (minutes < 60) {
            return res.getString(R.string.kt_util_minutes_ago, minutes);
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return res.getString(R.string.kt_util_hours_ago, hours);
        }
        long days = hours / 24;
        if (days < 7) {
            return res.getString(R.string.kt_util_days_ago, days);
        }
        // From seven days on, the medium date of the default locale is shown.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(timeMillis));
    }

    /** A count for display: 999, 1.2K, 12K, 1.5M (one decimal below 10 of a unit, ".0" dropped). */
    public static String formatCount(int count) {
        // Counts below 1000, negative ones included, are shown as they are.
        if (count < 1000) {
            return String.valueOf(count);
        }
        if (count < 1000000) {
            // Example: 1234 gives 1.234 and then "1.2K"; 1000 gives "1K".
            return shortUnit(count / 1000.0) + "K";
        }
        return shortUnit(count / 1000000.0) + "M";
    }

    /**
     * The value is truncated, not rounded. Example: 1999 gives "1.9K", and 999999 gives "999K"
     * because 999.999 is at least 10.
     */
    private static String shortUnit(double value) {
        if (value >= 10) {
            return String.valueOf((long) value);
        }
        // Tenths of the unit. A zero tenth drops the decimal, so 1.05 becomes "1" and not "1.0".
        long tenths = (long) (value * 10);
        return tenths % 10 == 0 ? String.valueOf(tenths / 10) : (tenths / 10) + "." + (tenths % 10);
    }

    /**
     * Remaining time of a campaign given in seconds: days and hours, hours and minutes, or minutes.
     * Null for a negative time.
     */
    public static String formatRemain(long secs) {
        if (secs < 0) {
            return null;
        }
        Resources res = AppContext.getContext().getResources();
        // Example: 90061 s is 1 day, then (90061 % 86400) / 3600 = 1 hour, then minutes = 1. The
        // days branch shows only days and hours.
        long days = secs / 86400;
        long hours = (secs % 86400) / 3600;
        long minutes = (secs % 3600) / 60;
        // Under one hour the result is minutes only, and under a minute it is 0 minutes.
        if (days > 0) {
            return res.getString(R.string.kt_util_remain_days, days, hours);
        }
        if (hours > 0) {
            return res.getString(R.string.kt_util_remain_hours, hours, minutes);
        }
        return res.getString(R.string.kt_util_remain_minutes, minutes);
    }

    /** The friend-request count last stored. */
    public static int getRequestCount(Context context) {
        return PreferenceHelper.getPreferences(context).getInt("kt_friend_request_count", 0);
    }

    public static void setRequestCount(Context context, int count) {
        // A negative count is stored as 0.
        PreferenceHelper.apply(PreferenceHelper.getEditor(context).putInt("kt_friend_request_count", Math.max(0, count)));
    }

    /** Length where each non-ASCII character counts 2 (as it takes two bytes in the server's count). */
    public static int getLength(String text) {
        if (text == null) {
            return 0;
        }
        int len = 0;
        for (int i = 0; i < text.length(); i++) {
            // Every UTF-16 unit at or above 0x80 counts 2. A character stored as a surrogate pair
            // therefore counts 4, and "ab" plus one CJK character counts 4.
            len += text.charAt(i) < 0x80 ? 1 : 2;
        }
        return len;
    }

    /** A password is 6 to 18 long (getLength); otherwise the rule is shown as a toast and false returned. */
    public static boolean checkPassword(Context context, String password) {
        // Because getLength is used, three non-ASCII characters (length 6) are already enough.
        int len = getLength(password);
        if (len < 6 || len > 18) {
            showToast(format(context.getString(R.string.kt_rule_password), 6, 18));
            return false;
        }
        return true;
    }

    /** True when called again within FAST_CLICK_INTERVAL of the last accepted click. */
    public static synchronized boolean isFastClick() {
        // elapsedRealtime does not follow changes to the wall clock, so setting the clock cannot
        // block or release clicks.
        long now = SystemClock.elapsedRealtime();
        // Rejected clicks leave lastClickTime unchanged, so the interval always counts from the
        // last accepted click.
        if (lastClickTime != 0 && now - lastClickTime < FAST_CLICK_INTERVAL) {
            return true;
        }
        // Only an accepted click moves the timestamp forward.
        lastClickTime = now;
        return false;
    }

    /**
     * Kept in memory only, for the life of the process.
     */
    private static String channel;
    private static String username;

    /** The login channel the game set (a platform name such as "facebook"); null when none. */
    public static String getChannel() {
        return channel;
    }

    public static void setChannel(String channel) {
        Tools.channel = channel;
    }

    /** The user name the game set for its player; null when none. */
    public static String getUsername() {
        return username;
    }

    public static void setUsername(String username) {
        Tools.username = username;
    }

    /** The game's Activity the SDK runs over, or null when the context set is not an Activity. */
    public static Activity getHostActivity() {
        Context context = AppContext.getContext();
        // AppContext may hold a non-Activity context, and then null is returned.
        return context instanceof Activity ? (Activity) context : null;
    }
}
