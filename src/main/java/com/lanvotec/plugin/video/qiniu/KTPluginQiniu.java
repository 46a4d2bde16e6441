/*
 * Provides a video upload plugin. uploadVideo reads its arguments from the params map, chooses a
 * zone (a custom host pair plus the static fallback addresses, or one of two built-in zones picked
 * by region), reuses or rebuilds the UploadManager depending on whether the zone changed, and
 * starts the upload. Progress, success and failure are reported through the callback.
 * cancelUploading only sets the shared cancelled flag, which the options' e implementation returns
 * for the running upload.
 */
package com.lanvotec.plugin.video.qiniu;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.util.SysUtils;
import com.elmetia.qiniu.android.common.Zone;
import com.elmetia.qiniu.android.http.ResponseInfo;
import com.elmetia.qiniu.android.storage.Configuration;
import com.elmetia.qiniu.android.storage.UploadManager;
import com.elmetia.qiniu.android.storage.UploadOptions;
import com.elmetia.qiniu.android.storage.b;
import com.elmetia.qiniu.android.storage.e;
import com.elmetia.qiniu.android.storage.f;
import com.elmetia.qiniu.android.storage.g;
import com.elmetia.qiniu.android.storage.persistent.FileRecorder;
import com.elmetia.qiniu.android.utils.UrlSafeBase64;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class KTPluginQiniu extends KTPlugin {
    public final static boolean VERBOSE = true;
    private Context appContext;
    private UploadManager uploadManager;
    /**
     * Set by cancelUploading and reset by onCreate and at the start of each uploadVideo, so one
     * flag covers whichever upload is running.
     */
    private boolean cancelled = false;
    /**
     * Key of the zone used by the previous uploadVideo call; null until the first call.
     */
    private String lastZoneKey;
    // Fallback addresses of a custom zone: settings, pointed at the upload service's machine.
    public static String primaryUploadingIp;
    public static String secondaryUploadingIp;

    @Override
    public String getName(Context context) {
        return "qiniu";
    }

    @Override
    public String getCategory(Context context) {
        return "video";
    }

    @Override
    public String getVersion(Context context) {
        return "1.0.1";
    }

    @Override
    public int getPriority(Context context) {
        return 3;
    }

    @Override
    public String localizedName(Context context) {
        return "qiniu";
    }

    @Override
    public ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> params) {
        return null;
    }

    @Override
    public void onCreate(Context context) {
        appContext = context;
        cancelled = false;
    }

    @Override
    public Object property(Context context, String key) {
        return null;
    }

    /**
     * Returns the constant "All" whatever the arguments.
     */
    public String region(final Context context, final HashMap params, final KTPluginExecutor.Callback callback) {
        return "All";
    }

    public void uploadVideo(final Context context, final HashMap params, final KTPluginExecutor.Callback callback) {
        // "region" must be a numeric string, since parseInt throws on null or non-numeric text; 0
        // selects Zone.a and any other value Zone.b.
        int region = Integer.parseInt((String) params.get("region"));
        String videoPath = (String) params.get("videopath");
        String token = (String) params.get("token");
        String key = (String) params.get("key");
        String primaryHost = (String) params.get("primaryUploadingHost");
        String secondaryHost = (String) params.get("secondaryUploadingHost");
        Zone customizedZone = null;
        // Both hosts must be non-empty; if either is missing, the region decides the zone instead.
        if (!TextUtils.isEmpty(primaryHost) && !TextUtils.isEmpty(secondaryHost)) {
            customizedZone = Zone.a(primaryHost, secondaryHost, primaryUploadingIp, secondaryUploadingIp);
        }
        Zone zone = customizedZone != null ? customizedZone : region == 0 ? Zone.a : Zone.b;
        // A rebuild is triggered only when a previously recorded zone differs from this one. The
        // first call never counts as a change.
        String zoneKey = customizedZone != null ? "custom:" + primaryHost + "|" + secondaryHost : "builtin:" + (region == 0);
        // Example: region 2 and then region 5 both give "builtin:false", so moving between nonzero
        // regions does not rebuild the manager.
        boolean changePrimaryHost = lastZoneKey != null && !lastZoneKey.equals(zoneKey);
        // The key is stored even when the file turns out to be missing, so the next call compares
        // against this call's zone.
        lastZoneKey = zoneKey;
        cancelled = false;

        File file = new File(videoPath);
        if (file.exists()) {
            // The zone reaches the configuration only here, so the manager is reused across
            // uploads and rebuilt only when the zone changed.
            if (uploadManager == null || changePrimaryHost) {
                try {
                    // appContext is set only in onCreate, so onCreate must run before the first
                    // upload builds a manager.
                    FileRecorder recorder = new FileRecorder(appContext.getFilesDir() + "/QiniuAndroid");
                    b recordKeyGenerator = new b() {
                        @Override
                        public String a(String key, File file) {
                            // The key passed in is ignored; the result depends only on the file's
                            // absolute path, so the same path always maps to the same value.
                            return UrlSafeBase64.encodeString(file.getAbsolutePath());
                        }
                    };
                    Configuration configuration = new Configuration.Builder()
                            .a(256 * 1024)
                            .b(512 * 1024)
                            .c(10)
                            .d(60)
                            .a(recorder)
                            .a(recorder, recordKeyGenerator)
                            .a(zone)
                            .a();
                    uploadManager = new UploadManager(configuration);
                } catch (IOException e) {
                    // On failure uploadManager is cleared, so the next call builds it again, and
                    // this upload is reported as failed.
                    if (VERBOSE)
                        Log.e("QiniuAndoridSDK", e.getMessage());
                    uploadManager = null;
                    callback.onFailed(new KTPluginError(0, e.getMessage(), null, null, null));
                    return;
                }
            }

            // Length and start time are captured before the upload starts so the completion
            // handler can stamp them on the response info.
            final long len = file.length();
            final long startTime = System.currentTimeMillis();

            UploadOptions options = new UploadOptions(null, null, false,
                    new g() {
                        @Override
                        public void a(String key, double percent) {
                            // The fraction is scaled and truncated, for example 0.457 becomes 45.7
                            // and then 45.
                            int percentInteger = Double.valueOf(percent * 100).intValue();
                            callback.onProgress(percentInteger);
                        }
                    }, new e() {
                @Override
                public boolean a() {
                    return cancelled;
                }
            });
            uploadManager.a(file, key, token,
                    new f() {
                        @Override
                        public void a(String key, ResponseInfo info, JSONObject response) {
                            // The size, elapsed seconds (2500 ms gives 2.5) and network type are
                            // set on info before either outcome is reported.
                            info.n = len;
                            info.o = (System.currentTimeMillis() - startTime) / 1000.0;
                            info.p = SysUtils.getNetworkType(context);

                            // When info.d() returns true, the callback gets the key, the response
                            // JSON and info.j(); otherwise it gets an error with code 0 and
                            // info.j() as its last argument.
                            if (info.d()) {
                                try {
                                    HashMap<String, Object> resultMap = new HashMap<>();
                                    resultMap.put("key", key);
                                    resultMap.put("result", response);
                                    resultMap.put("response", info.j());
                                    callback.onSucceed(resultMap);
                                } catch (Exception e) {
                                }
                            } else {
                                KTPluginError error = new KTPluginError(0, null, null, null, info.j());
                                callback.onFailed(error);
                            }
                        }
                    },
                    options);
        } else
            callback.onFailed(new KTPluginError(0, "file not found", null, null, null));
    }

    public void cancelUploading(final Context context, final HashMap params, final KTPluginExecutor.Callback callback) {
        // Only the flag changes; the callback is not called here, and the next uploadVideo resets
        // the flag.
        cancelled = true;
    }

}
