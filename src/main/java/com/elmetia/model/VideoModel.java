/*
 * Describes a video both as uploaded to the server (videoId, token, key) and as a local media file
 * (path, size, duration, MediaStore id). toJsonString saves the local description as a JSON
 * string. fromJSON reads the server fields from its json argument; when its key argument holds
 * such a string, it also restores the local fields from it. getThumbnail and getResolution derive
 * display data from the stored URL or from the file on disk.
 */
package com.elmetia.model;

import android.annotation.TargetApi;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.elmetia.core.Identifiable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoModel implements Identifiable, JsonParsable, JsonSerializable {

    public int               videoId;
    public String            token;
    public String            key;

    public long              duration;
    public String            origId;
    public String            path;
    public long              size;
    public String            title;
    public String            mimeType;
    public long              timestamp;
    public boolean           enabled;
    public Uri               uri;
    public String            thumbnailUrl;
    public String            signType;
    public ArrayList<VideoUrl> urls = new ArrayList<VideoUrl>();

    /**
     * One playable url paired with its qName; entries stay in the order they were added.
     */
    public static class VideoUrl {
        public String qName;
        public String url;
    }
    
    @Override
    public String getId() {
        // String concatenation turns a null origId into the text "null" rather than returning
        // null.
        return "" + origId;
    }

    @Override
    public String toJsonString() {
        // Without a local path nothing is written and null is returned; a JSONException also
        // yields null.
        if (!TextUtils.isEmpty(path)) {
            JSONObject json = new JSONObject();
            try {
                // common field
                json.put("duration", duration);
                json.put("origId", origId);
                json.put("size", size);
                json.put("path", path);
                json.put("title", title);
                json.put("mimeType", mimeType);
                json.put("isEnabled", enabled);

                // 视频列表
                JSONArray uJson = new JSONArray();
                JSONObject j;
                for (int i = 0; i < urls.size(); i++) {
                    VideoUrl vUrl = urls.get(i);
                    j = new JSONObject();
                    j.put("url", vUrl.url);
                    j.put("qName", vUrl.qName);
                    uJson.put(j);
                }
                json.put("urls", uJson);

                json.put("videoId", videoId);
                json.put("thumbnailUrl", thumbnailUrl);
                json.put("signType", signType);

                return json.toString();

            } catch (JSONException e) {
                KTLog.error("KTVideoModel", "toJSON failed", e);
            }
        }
        return null;
    }

    public String getThumbnail() {
        // Prefers the remote thumbnailUrl, then a videothumbnail: reference built from the local
        // path, and returns null when neither is set.
        return !TextUtils.isEmpty(thumbnailUrl) ? thumbnailUrl : (!TextUtils
                .isEmpty(path) ? "videothumbnail:" + path : null);
    }

    @TargetApi(10)
    public int[] getResolution() {
        // Stays null when path is empty; otherwise holds {width, height} as displayed.
        int[] lenght = null;
        if (!TextUtils.isEmpty(path)) {
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            try {
            retr.setDataSource(path);

            lenght = new int[2];

            String videoWidth = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            // Missing metadata reads as 0 instead of failing; a non-numeric value would make
            // Integer.parseInt throw NumberFormatException.
            int width = !TextUtils.isEmpty(videoWidth) ? Integer.parseInt(videoWidth) : 0;

            String videoHight = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            int height = !TextUtils.isEmpty(videoHight) ? Integer.parseInt(videoHight) : 0;

            String videoRoatate = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            int orientation = !TextUtils.isEmpty(videoRoatate) ? Integer.parseInt(videoRoatate) : 0;

            boolean invert = false;
            // A rotation of 90 or 270 degrees swaps the sides; e.g. a 1920x1080 stream stored with
            // rotation 90 returns {1080, 1920}.
            if (orientation == 90 || orientation == 270) {
                invert = true;
            }
            lenght[0] = invert ? height : width;
            lenght[1] = invert ? width : height;
            } finally {
                // The retriever is released in every case, and a failure during release is logged,
                // not thrown.
                try {
                    retr.release();
                } catch (Exception e) {
                    KTLog.error("KTVideoModel", "release failed", e);
                }
            }
        }
        return lenght;
    }

    /**
     * The key parameter is not the key field. this.key receives the server key, while the
     * parameter, when non-empty, is parsed as a toJsonString result, even when json is null.
     */
    @Override
    public void fromJSON(JSONObject json, String key) {
        if (json != null) {
            videoId = json.optInt("video_id");
            JSONObject soureData = json.optJSONObject("source_data");
            // Token and key come from source_data when that object is present, otherwise from the
            // top level.
            if (soureData != null) {
                token = soureData.optString("token");
                this.key = soureData.optString("key");
            } else {
                token = json.optString("token");
                this.key = json.optString("key");
            }
        }

        // 解析由 toJsonString 生成的视频信息
        if (!TextUtils.isEmpty(key)) {
            try {
                // A key that is not valid JSON throws JSONException here; it is logged, and the
                // server fields already read stay as they are.
                JSONObject videoJson = new JSONObject(key);
                path = videoJson.optString("path");
                duration = videoJson.optLong("duration");
                origId = videoJson.optString("origId");
                size = videoJson.optLong("size");
                title = videoJson.optString("title");
                mimeType = videoJson.optString("mimeType");
                enabled = videoJson.optBoolean("isEnabled");
                if (!TextUtils.isEmpty(origId)) {
                    // A non-empty origId is also turned into a content Uri under the external
                    // video collection.
                    uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, origId);
                }

                JSONArray urlArray = videoJson.optJSONArray("urls");
                JSONObject j;
                for (int i = 0; i < urlArray.length(); i++) {
                    j = urlArray.optJSONObject(i);
                    VideoUrl vUrl = new VideoUrl();
                    vUrl.qName = j.optString("qName");
                    vUrl.url = j.optString("url");
                    urls.add(vUrl);
                }

                // The videoId from the saved string replaces the server video_id read above, and
                // becomes 0 when the string lacks it.
                videoId = videoJson.optInt("videoId");
                thumbnailUrl = videoJson.optString("thumbnailUrl");
                signType = videoJson.optString("signType");

            } catch (JSONException e) {
                KTLog.error("KTVideoModel", "fromJSON failed", e);
            }
        }
    }

}
