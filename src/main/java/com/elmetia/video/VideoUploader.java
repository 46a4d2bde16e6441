/*
 * Uploads videos through the first plugin registered under the "video" category, calling it by
 * method name through KTPluginExecutor. The plugin lookup happens once, on the first availability
 * check, and its outcome stays in static fields for the life of the process. uploadVideo forwards
 * the upload settings as a string map and relays the plugin's callbacks to the caller's Handler as
 * message 1 for success, 2 for failure and 3 for progress.
 */
package com.elmetia.video;

import android.content.Context;
import android.os.Handler;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.SnsPluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoUploader {
    /**
     * Valid only once checked is true; both are set together by loadPlugin and never reset, so a
     * plugin registered after the first check is not picked up.
     */
    private static boolean available;
    private static boolean checked;

    private static KTPlugin plugin;

    public static class UploadParams {
        public int region;
        public String videoPath;
        public String key;
        public String token;
        public String primaryUploadingHost;
        public String secondaryUploadingHost;
    }

    private static void loadPlugin(Context context) {
        plugin = findPlugin(context);
        available = plugin != null;
        checked = true;
    }

    public static void cancelUploading(Context context, int region) {
        if (isAvailable(context, region)) {
            KTPluginExecutor.execute(context, plugin.getName(context), "cancelUploading", null, null);
        }
    }

    /**
     * When no plugin is available the handler, if non-null, gets an empty message 2 with no error
     * object, whereas plugin failures arrive as message 2 carrying the KTPluginError.
     */
    public static void uploadVideo(Context c, UploadParams params, final Handler handler) {
        if (isAvailable(c, params.region)) {
            HashMap<String, String> paramsMap = new HashMap<String, String>();
            // The region is sent as decimal text, e.g. 2 becomes "2".
            paramsMap.put("region", params.region + "");
            paramsMap.put("videopath", params.videoPath);

            paramsMap.put("key", params.key);
            paramsMap.put("token", params.token);

            paramsMap.put("primaryUploadingHost", params.primaryUploadingHost);
            paramsMap.put("secondaryUploadingHost", params.secondaryUploadingHost);

            KTPluginExecutor.execute(c, plugin.getName(c), "uploadVideo", paramsMap,
                    new KTPluginExecutor.CallbackAdapter() {
                        @Override
                        public void onFailure(KTPluginError error) {
                            handler.obtainMessage(2, error).sendToTarget();
                        }

                        @Override
                        public void onSuccess(Object obj) {
                            handler.obtainMessage(1, obj).sendToTarget();
                        }

                        @Override
                        public void onProgress(Object obj) {
                            // 进度更新
                            handler.obtainMessage(3, obj).sendToTarget();
                        }
                    });
        } else {
            if (handler != null) {
                handler.sendEmptyMessage(2);
            }
        }
    }

    private static KTPlugin findPlugin(Context context) {
        ArrayList<KTPlugin> plugins = SnsPluginRegistry.getPlugins(context, "video");
        return (plugins != null && !plugins.isEmpty()) ? plugins.get(0) : null;
    }

    public static boolean isAvailable(Context context, int region) {
        if (!checked) {
            loadPlugin(context);
        }
        return available;
    }
}
