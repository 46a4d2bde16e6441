/*
 * Describes one image attached to user content, by remote url, local path, Uri, decoded Bitmap or
 * raw bytes. toJsonString and fromJSON carry only path, origId, url and needBackupPath through a
 * cached JSON string. Before that, compressToDraft can rewrite a local image into the app's draft
 * folder so that path stays usable later.
 */
package com.elmetia.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.Identifiable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class ImageData implements Identifiable, JsonParsable, JsonSerializable,
        Cloneable {
    public String url;
    public String origId;
    public String path;
    public Uri uri;
    public Bitmap bitmap;
    public byte[] data;
    public boolean needBackupPath;

    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public String getId() {
        return origId;
    }

    /**
     * Returns null if building the JSON fails; the exception is only logged.
     */
    @Override
    public String toJsonString() {
        String ret = null;
        try {
            JSONObject params = new JSONObject();
            params.put("path", path);
            params.put("origId", origId);
            params.put("url", url);
            params.put("needBackupPath", needBackupPath);
            ret = params.toString();
        } catch (Exception e) {
            KTLog.debug("KTImage", "", e);
        }

        return ret;
    }

    public synchronized void compressToDraft() throws IOException {
        // Runs only when needBackupPath is set, path is non-empty and external storage reports
        // "mounted"; otherwise the method returns without change.
        if (needBackupPath && !TextUtils.isEmpty(path)
                && "mounted".equals(Environment.getExternalStorageState())) {
            // Decodes the source bounded by 1440 on each side, then writes it as JPEG at quality
            // 100 to a file named by the current millisecond time plus ".cache".
            Bitmap b = BitmapUtil.decodeFile(path, 1440,
                    1440);
            if (b != null) {
                String dirPath = Environment.getExternalStorageDirectory()
                        + "/elmetia/draft/";
                File file = new File(dirPath);
                if (file.exists() || file.mkdirs()) {
                    String filePath = dirPath + System.currentTimeMillis()
                            + ".cache";
                    FileOutputStream out = new FileOutputStream(filePath);
                    b.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                    // path is repointed and the flag cleared only after the write completes, so a
                    // second call does nothing.
                    path = filePath;
                    needBackupPath = false;
                }
            }
        }
    }

    @Override
    public void fromJSON(JSONObject json, String cachedJson) {
        // Reads only cachedJson, the string toJsonString produces, and ignores the json argument.
        // A null cachedJson leaves every field untouched.
        if (cachedJson != null) {
            try {
                JSONObject params = new JSONObject(cachedJson);
                url = params.optString("url");
                path = params.optString("path");
                origId = params.optString("origId");
                needBackupPath = params.optBoolean("needBackupPath");
            } catch (Exception e) {
                KTLog.debug("KTImage", "", e);
            }
        }
    }

    /**
     * Copies field references, so the Bitmap and byte array are shared with the original, not
     * duplicated.
     */
    public ImageData copy() {
        ImageData newObj = new ImageData();
        newObj.origId = origId;
        newObj.path = path;
        newObj.uri = uri;
        newObj.bitmap = bitmap;
        newObj.data = data;
        newObj.needBackupPath = needBackupPath;
        return newObj;
    }
}
