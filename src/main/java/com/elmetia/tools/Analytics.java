/*
 * Static helpers that the SDK's pages call for toasts, formatting, analytics events, opening
 * links, feature-disabled errors and runtime permissions. Most simply forward to Tools, to
 * com.elmetia.analytics.Analytics or to the application context from AppContext. requestPermission
 * is the one with a multi-step flow. It adds a PermissionFragment to the Activity, and that
 * fragment asks the system, removes itself and then answers through the caller's
 * PermissionCallback.
 */
package com.elmetia.tools;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.elmetia.core.AppContext;
import com.elmetia.core.PermissionCallback;
import com.elmetia.model.LogEvent;
import com.elmetia.open.KTError;
import com.elmetia.sdk.R;

import org.json.JSONException;
import org.json.JSONObject;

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
        // A leading minus sign is skipped so no comma lands right after it: "-1234" with groups of
        // 3 gives "-1,234", while "-123" is left as it is.
        int start = digits.startsWith("-") ? 1 : 0;
        StringBuilder sb = new StringBuilder(digits);
        // Inserting from the right end leftwards keeps the smaller indices valid. For "1234567"
        // and 3, i is 4 and then 1, giving "1234,567" and then "1,234,567"; "123456" gets only one
        // comma because i stops at 0.
        for (int i = digits.length() - groupSize; i > start; i -= groupSize) {
            sb.insert(i, ',');
        }
        return sb.toString();
    }

    /** An event by name for the analytics (com.elmetia.analytics.Analytics), without parameters. */
    public static void logEvent(String eventId) {
        // Uses the application context from AppContext, so callers need no Context of their own.
        com.elmetia.analytics.Analytics.logEvent(AppContext.getContext(), eventId, null);
    }

    /** A log event (such as a video play delay) sent as an analytics event when it is reportable. */
    @SuppressWarnings("unchecked")
    public static void report(Context context, LogEvent event) {
        // Events that are not reportable are dropped without any log.
        if (event.isReportable()) {
            com.elmetia.analytics.Analytics.logEvent(context, event.logType, event.toMap());
        }
    }

    public static void logError(String message) {
        KTLog.error("KTAnalytics", message);
    }

    /** A failed request's description, shown as a toast. */
    public static void handleError(String description) {
        Tools.showToast(description);
    }

    /** Opens a link in the system's browser (or the app that handles it). */
    public static void openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Context context = AppContext.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            KTLog.error("KTAnalytics", "no app for " + url, e);
        }
    }

    /** A promoted app's download link, handed to the browser or store. */
    public static void handleDownload(String url) {
        openUrl(url);
    }

    /** The error of a call refused because its feature is off in this build or base info. */
    public static KTError createError() {
        return new KTError(-1, AppContext.getContext().getString(R.string.kt_util_feature_disabled));
    }

    public static String[] mergeArrays(String[] first, String[] second) {
        // Neither array may be null. The result holds first's elements followed by second's, so
        // {"a"} and {"b","c"} give {"a","b","c"}.
        String[] merged = new String[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    /** Adds the device id and MAC address to an analytics header. */
    public static void appendDeviceInfo(Context context, JSONObject json) throws JSONException {
        // Writes into the caller's object, replacing any device_id or mac already there.
        json.put("device_id", SysUtils.getDeviceId(context));
        json.put("mac", SysUtils.getMacAddress(context));
    }

    /**
     * Asks for a runtime permission: the callback gets (true, false) at once when it is granted
     * already, else the system's answer; denied is true when the user chose not to be asked
     * again. The answer comes through a fragment without a view added to the Activity.
     */
    public static void requestPermission(Context context, final PermissionCallback callback) {
        // When the permission is already granted, the callback runs synchronously, before
        // requestPermission returns, and no fragment is added.
        if (context.checkSelfPermission(callback.permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true, false);
            return;
        }
        // A context that is not an Activity cannot host the fragment, so the answer is (false,
        // false) at once: not granted, and not marked as never ask.
        if (!(context instanceof Activity)) {
            callback.onResult(false, false);
            return;
        }
        // The callback is set on the instance, not passed in arguments. A fragment recreated by
        // the system therefore has a null callback and removes itself in onCreate.
        PermissionFragment fragment = new PermissionFragment();
        fragment.callback = callback;
        ((Activity) context).getFragmentManager().beginTransaction().add(fragment, "kt_permission")
                .commitAllowingStateLoss();
    }

    /**
     * Fragment that lives only between the permission request and its answer.
     */
    public static class PermissionFragment extends Fragment {
        PermissionCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (callback == null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            // Each fragment makes a single request, so the request code is not checked when the
            // result arrives.
            requestPermissions(new String[] { callback.permission }, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
            // An empty results array counts as not granted.
            boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
            // After a denial, a false rationale answer is taken as "do not ask again"; neverAsk is
            // always false when the permission was granted.
            boolean neverAsk = !granted && !shouldShowRequestPermissionRationale(callback.permission);
            // The fragment removes itself before reporting, whatever the answer.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            callback.onResult(granted, neverAsk);
        }
    }
}
