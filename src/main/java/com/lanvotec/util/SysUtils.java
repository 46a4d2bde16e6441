/*
 * Stateless queries about the device, the app, the network, storage permissions and the signed-in
 * user, plus dip-to-pixel conversion. Nothing is cached, so each call reflects the current
 * settings and permission grants.
 */
package com.lanvotec.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Device, app and screen helpers.
 */
public class SysUtils {

    /**
     * A context is usable when it is not null and, for an Activity, it is not finishing or destroyed.
     */
    public static boolean isContextValid(Context context) {
        if (context == null) {
            return false;
        }
        // Only an Activity has a lifecycle to check; other contexts, such as the application,
        // count as usable.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = info.loadLabel(context.getPackageManager());
        // The null check turns a missing label into null instead of throwing on toString.
        return label == null ? null : label.toString();
    }

    public static String getVersionName(Context context) {
        try {
            // Flag 0 asks only for the basic package record; versionName can itself be null when
            // the manifest sets none.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package is not expected to fail; null tells the caller no
            // version is known.
            return null;
        }
    }

    public static Bitmap getAppIconBitmap(Context context) {
        Drawable icon = context.getApplicationInfo().loadIcon(context.getPackageManager());
        if (icon instanceof BitmapDrawable) {
            // The drawable's own Bitmap is returned, not a copy, so callers must not recycle it.
            return ((BitmapDrawable) icon).getBitmap();
        }
        // Some drawables report -1 as their intrinsic size. max(1, ...) keeps createBitmap from
        // throwing on a zero or negative size.
        int w = Math.max(1, icon.getIntrinsicWidth());
        int h = Math.max(1, icon.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Setting the bounds before drawing makes the drawable fill the whole w by h bitmap.
        icon.setBounds(0, 0, w, h);
        icon.draw(canvas);
        return bitmap;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /** Language of the device locale, e.g. "en". */
    public static String getLanguage(Context context) {
        return currentLocale(context).getLanguage();
    }

    /** Language and country of the device locale, e.g. "en_US". */
    public static String getLanguageCode(Context context) {
        Locale locale = currentLocale(context);
        // A locale without a country, such as plain "fr", returns only the language; "fr" with
        // country "CA" gives "fr_CA".
        return TextUtils.isEmpty(locale.getCountry()) ? locale.getLanguage()
                : locale.getLanguage() + "_" + locale.getCountry();
    }

    private static Locale currentLocale(Context context) {
        // getLocales needs API level 24 or later; entry 0 is the user's first preferred locale.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /** The Wi-Fi MAC address, or null when the app may not read Wi-Fi state. */
    public static String getMacAddress(Context context) {
        // Checking the permission first means getConnectionInfo is reached only when the app may
        // read Wi-Fi state.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // WIFI_SERVICE is fetched from the application context rather than the caller's context,
        // so no Activity is held by the service.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Only a connected network counts; one that is still connecting gives false.
        return info != null && info.isConnected();
    }

    /**
     * "wifi", "mobile" (or the mobile subtype name, e.g. "LTE"), another type name in lower case, or
     * "none" when there is no connection.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            // On mobile networks the subtype name is preferred: an LTE connection yields "LTE",
            // and an empty subtype yields "mobile".
            return TextUtils.isEmpty(info.getSubtypeName()) ? "mobile" : info.getSubtypeName();
        }
        // Other types, such as ethernet, come back as their type name lower-cased with Locale.US,
        // so the result does not depend on the device language.
        return info.getTypeName() == null ? "unknown" : info.getTypeName().toLowerCase(Locale.US);
    }

    private static NetworkInfo activeNetwork(Context context) {
        // A null context is treated as having no network instead of throwing.
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * The user id of the login user saved in the preferences ("kt_login_user", Base64 JSON with
     * "user_id"), or "" when none is saved.
     */
    public static String getUserId(Context context) {
        // The saved value is Base64 text of a UTF-8 JSON object, and it is decoded here on every
        // call.
        String saved = PreferenceHelper.getPreferences(context).getString("kt_login_user", null);
        if (TextUtils.isEmpty(saved)) {
            return "";
        }
        try {
            JSONObject json = new JSONObject(new String(Base64.decode(saved, Base64.DEFAULT), "utf-8"));
            // optString returns "" when user_id is missing, which matches the result when nothing
            // is saved.
            return json.optString("user_id");
        } catch (Exception e) {
            // Bad Base64 or JSON is logged and treated as no user.
            KTLog.error("SysUtils", "getUserId failed", e);
            return "";
        }
    }

    public static boolean isMicrophoneAvailable(Context context) {
        // Needs both the microphone hardware feature and the RECORD_AUDIO grant; if either is
        // missing the result is false.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
                && context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** External storage is mounted writable and the app holds the write permission. */
    public static boolean canWriteExternalStorage(Context context) {
        // A read-only mount fails this check even when the permission is granted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** External storage is mounted (writable or read-only) and the app holds the read permission. */
    public static boolean canReadExternalStorage(Context context) {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                && context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static int dipToPx(Context context, float dip) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. 10 dip at density 1.5 gives
        // 15.0 + 0.5 = 15.5, which becomes 15; 11 dip gives 16.5 + 0.5 = 17.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
