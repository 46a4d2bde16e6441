/*
 * Builds, signs and sends the tagging service's device-init, account-init and data-submit
 * requests. Each public method asks createRequest for an asynchronous multipart request against
 * the static baseUrl. createRequest also adds the shared os, os_version, country and timestamp
 * fields and a response handler that counts only a JSON reply with code "0" as success. The method
 * then adds its own fields, turns caching off and hands the request to dispatch, which signs every
 * parameter added so far and returns the request id. All requests run on one lazily built
 * single-thread executor; baseUrl must be set before any call, or the listener is told code 3 at
 * once.
 */
package com.elmetia.tagging;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;

import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetResponse;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.net.NetResponseDecoder;
import com.lanvotec.net.NetResponseHandler;
import com.lanvotec.util.PasswordHasher;
import com.elmetia.analytics.cache.EventUploader;
import com.elmetia.core.AppContext;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaggingClient {
    /**
     * Must be set before any request method is called; while it is null or empty, createRequest
     * reports code 3 instead of building a request.
     */
    public static String baseUrl;
    private static ThreadPoolExecutor executor;

    private static String deviceInitPath = "/1/device/init";
    private static String accountInitPath = "/1/account/init";
    private static String submitPath = "/1/account/submit";

    /**
     * Signing must come after every parameter is added, since sign covers only the keys present
     * when it runs. Each call uses a new dispatcher.
     */
    private static int dispatch(KTNetRequest request) {
        sign(request);

        KTNetDefaultDispatcher dispatcher = new KTNetDefaultDispatcher();

        dispatcher.dispatch(request);

        return request.getRequestId();
    }

    public static int initAccount(String appId, int kID, String kKey, String appVer,
                                  KTNetRequestListener listener) {
        // 3 is returned when no request could be created
        int ret = 3;
        KTNetRequest request = createRequest(baseUrl + accountInitPath, listener);
        if (request != null) {
            request.addParam("device_id", appId);
            request.addParam("type", kID);
            request.addParam("account_key", kKey);
            request.addParam("app_version", appVer);
            request.setCacheEnabled(false);
            ret = dispatch(request);
        }
        return ret;
    }

    public static int initDevice(String appid, String deviceId, String devKytType,
                                 String channel, String appVer, KTNetRequestListener listener) {
        int ret = 3;
        KTNetRequest request = createRequest(baseUrl + deviceInitPath, listener);
        if (request != null) {
            request.addParam("app_id", appid);
            request.addParam("device_key", deviceId);
            request.addParam("device_type", devKytType);
            request.addParam("channel_id", channel);
            request.addParam("app_version", appVer);
            request.setCacheEnabled(false);
            ret = dispatch(request);
        }
        return ret;
    }

    public static int submitData(String appID, String deviceID, String accountKey, JSONArray array,
                                 KTNetRequestListener listener) {
        int ret = 3;
        KTNetRequest request = createRequest(baseUrl + submitPath, listener);
        if (request != null) {
            // add event context params
            JSONObject jsonParams = EventUploader.buildCommonParams(AppContext.getContext());

            Iterator<String> keys = jsonParams.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns each common value into text, so numbers and nested objects are
                // sent in their string form.
                Object value = jsonParams.optString(key);
                request.addParam(key, value);
            }
            request.addParam("device_id", appID);
            request.addParam("account_id", deviceID);
            request.addParam("app_version", accountKey);
            request.addParam("datas", array.toString());

            request.setCacheEnabled(false);
            ret = dispatch(request);
        }
        return ret;
    }

    /**
     * When baseUrl is empty, the listener is told {"code":3} at once and null is returned, so the
     * listener must be non-null in that case. Otherwise the request it returns is not yet signed.
     */
    private static KTNetRequest createRequest(String url, KTNetRequestListener listener) {
        KTNetRequest retval = null;
        if (TextUtils.isEmpty(baseUrl)) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("code", 3);
            } catch (JSONException e) {
            }
            listener.onFinish(null, false, null, obj);
        } else {
            retval = new KTNetRequest();
            retval.setSynchronous(false);
            retval.setUrl(url);
            retval.setListener(listener);
            retval.setExecutor(getExecutor());
            retval.setContentType("multipart/form-data");
            retval.addParam("os", "android");
            retval.addParam("os_version", Build.VERSION.RELEASE);
            retval.addParam("country", Locale.getDefault().getCountry());
            retval.addParam("timestamp", System.currentTimeMillis() / 1000);
            retval.setDecoder(NetResponseDecoder.getDefault());
            retval.setResponseHandler(new NetResponseHandler() {
                @Override
                public boolean isSuccess(KTNetRequest request, KTNetResponse response, Object object) {
                    // Success means the decoded body is a JSON object whose code reads as "0":
                    // {"code":0} and {"code":"0"} both pass. A missing code gives "" and fails, as
                    // does any body that was not decoded to a JSONObject.
                    if ((object != null) && (object instanceof JSONObject)) {
                        JSONObject obj = (JSONObject) object;
                        String code = obj.optString("code");
                        return ("0".equalsIgnoreCase(code));
                    }
                    return false;
                }

                @Override
                public Object handleSuccess(KTNetRequest request, KTNetResponse response, Object object) {
                    return object;
                }

                @Override
                public Object handleFailure(KTNetRequest request, KTNetResponse response, Object object) {
                    return object;
                }
            });
        }
        return retval;
    }

    @SuppressLint("NewApi")
    private static ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            // One thread with a queue of at most 100 waiting tasks, so requests run one after
            // another in submission order.
            executor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(100));
            // allowCoreThreadTimeOut exists from API level 9; with it the lone thread exits after
            // 15 idle seconds and is recreated on the next request.
            if (Build.VERSION.SDK_INT > 8) {
                executor.allowCoreThreadTimeOut(true);
            }
            executor.setThreadFactory(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    return new Thread(runnable, "ElmeTia-Tagging-Networking");
                }
            });
        }
        return executor;
    }

    private static final void sign(KTNetRequest request) {
        // A TreeSet copy sorts the keys in natural string order, so the signed text does not
        // depend on the order in which parameters were added, and removing keys here leaves the
        // request's own keys alone.
        Set<String> keys = new TreeSet<String>(request.getParamKeys());
        if (keys.contains("sign")) {
            keys.remove("sign");
        }

        Set<String> ignoreKeys = request.getUnsignedParamKeys();

        if (ignoreKeys != null) {
            for (String key : ignoreKeys) {
                keys.remove(key);
            }
        }

        String str = "";
        boolean first = true;
        for (String key : keys) {
            // Builds key%3Dvalue pairs joined by %26, the percent-encoded forms of = and &; for
            // a=1 and b=2 the text is a%3D1%26b%3D2.
            str = str + (first ? "" : "%26") + key + "%3D" + request.getParam(key);
            first = false;
        }

        // The sign value is the hash of the hashed constant "Tagging" followed by that text; any
        // earlier sign key was dropped above, so it never feeds into a new signature.
        request.addParam("sign", PasswordHasher.hash(PasswordHasher.hash("Tagging") + str));
    }
}
