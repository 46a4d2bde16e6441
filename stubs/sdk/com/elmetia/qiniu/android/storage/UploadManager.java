/*
 * Stand-in for the upload service's Android SDK (Qiniu, shaded and shrunk to these names), which
 * cannot be had. Only the members the SDK calls are here.
 */
package com.elmetia.qiniu.android.storage;

import com.elmetia.qiniu.android.http.ResponseInfo;
import com.elmetia.qiniu.android.utils.AsyncRun;
import com.elmetia.qiniu.android.utils.Crc32;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Uploads files to the zone's hosts as a multipart form POST (fields token, key, optional crc32
 * and x: fields, then the file), in the background. Progress goes to the options' progress
 * handler as the file is sent; the cancel signal is polled before each piece, and a cancel drops
 * the connection. The completion handler is called once, on the upload thread.
 */
public final class UploadManager {
    private static final String BOUNDARY = "----ElmetiaUploadBoundary7d93b2c1";

    private final Configuration config;

    public UploadManager(Configuration config) {
        this.config = config;
    }

    /**
     * Every file goes up in one form request, whatever its size, whereas the real SDK switches to
     * resumable chunked upload above the configuration's put threshold; here config.chunkSize only
     * sizes the read buffer.
     */
    public void a(final File file, final String key, final String token, final f completion,
                  final UploadOptions options) {
        final UploadOptions opts = options != null ? options : new UploadOptions(null, null, false, null, null);
        AsyncRun.execute(new Runnable() {
            @Override
            public void run() {
                upload(file, key, token, completion, opts);
            }
        });
    }

    private void upload(File file, String key, String token, f completion, UploadOptions options) {
        List<String> urls = config.zone != null ? config.zone.uploadUrls() : new ArrayList<String>();
        ResponseInfo info = new ResponseInfo(ResponseInfo.NETWORK_ERROR, "no upload host", null);
        JSONObject response = null;
        for (String url : urls) {
            try {
                Object[] result = post(url, file, key, token, options);
                info = (ResponseInfo) result[0];
                response = (JSONObject) result[1];
                break;
            } catch (IOException ex) {
                // The next host is tried only when this one could not be reached or broke off.
                info = new ResponseInfo(ResponseInfo.NETWORK_ERROR, String.valueOf(ex.getMessage()), url);
            }
        }
        completion.a(key, info, response);
    }

    private Object[] post(String url, File file, String key, String token, UploadOptions options) throws IOException {
        StringBuilder head = new StringBuilder();
        field(head, "token", token);
        if (key != null) {
            field(head, "key", key);
        }
        if (options.checkCrc) {
            field(head, "crc32", String.valueOf(Crc32.checksumFile(file)));
        }
        if (options.params != null) {
            for (Map.Entry<String, String> param : options.params.entrySet()) {
                if (param.getKey().startsWith("x:") && param.getValue() != null) {
                    field(head, param.getKey(), param.getValue());
                }
            }
        }
        head.append("--").append(BOUNDARY).append("\r\n")
                .append("Content-Disposition: form-data; name=\"file\"; filename=\"")
                .append(key != null ? key : file.getName()).append("\"\r\n")
                .append("Content-Type: ").append(options.mimeType).append("\r\n\r\n");
        byte[] headBytes = head.toString().getBytes("UTF-8");
        byte[] tailBytes = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");
        long total = file.length();

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(config.connectTimeout * 1000);
        conn.setReadTimeout(config.responseTimeout * 1000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        conn.setFixedLengthStreamingMode(headBytes.length + total + tailBytes.length);
        try {
            InputStream in = new FileInputStream(file);
            try {
                OutputStream out = conn.getOutputStream();
                out.write(headBytes);
                byte[] buffer = new byte[Math.max(1, config.chunkSize)];
                long sent = 0;
                int n;
                while (true) {
                    if (options.cancellationSignal != null && options.cancellationSignal.a()) {
                        return new Object[]{new ResponseInfo(ResponseInfo.CANCELLED, "cancelled by user", url), null};
                    }
                    n = in.read(buffer);
                    if (n < 0) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    out.flush();
                    sent += n;
                    if (options.progressHandler != null) {
                        options.progressHandler.a(key, total == 0 ? 1.0 : (double) sent / total);
                    }
                }
                out.write(tailBytes);
                out.close();
            } finally {
                in.close();
            }
            int status = conn.getResponseCode();
            InputStream body = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            JSONObject json = null;
            String error = null;
            if (body != null) {
                String text = readAll(body);
                try {
                    json = new JSONObject(text);
                } catch (JSONException ex) {
                    error = "bad response: " + text;
                }
            }
            if (status != 200 && error == null) {
                error = json != null ? json.optString("error", "status " + status) : "status " + status;
            }
            return new Object[]{new ResponseInfo(status, error, url), json};
        } finally {
            conn.disconnect();
        }
    }

    private static void field(StringBuilder sb, String name, String value) {
        sb.append("--").append(BOUNDARY).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
                .append(value).append("\r\n");
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
