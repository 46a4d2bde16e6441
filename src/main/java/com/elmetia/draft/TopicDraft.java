/*
 * Holds one topic or reply being composed and converts it to and from the JSON string that
 * DraftManager stores. id and lastModifiedTime both start at the creation time in milliseconds.
 * refreshContentHash detects edits by hashing content, category and image paths, and moves
 * lastModifiedTime only once a previous hash exists. fromJSON restores the fields and then seeds
 * that hash, so a later refresh reports only real changes.
 */
package com.elmetia.draft;

import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.elmetia.core.Identifiable;
import com.elmetia.model.ImageData;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.JsonSerializable;
import com.elmetia.model.Topic;
import com.elmetia.model.VideoModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This draft stands for a topic or reply in creation.
 */
public class TopicDraft implements Identifiable, JsonParsable, JsonSerializable {
    /**
     * Only type 1 makes toJsonString and fromJSON handle originalTopic.
     */
    public int type = 0;// 0:newTopic 1:reply
    /**
     * DraftManager finds, moves and removes drafts by this value.
     */
    public long id;
    public long lastModifiedTime;
    public int category;
    public String title;
    public String content;
    /**
     * updateDraftNotification with positiveOnly true counts only drafts whose status is 0.
     */
    public int status; // 0: not sending 2: sending 3: sent
    public Topic originalTopic;
    public VideoModel video;
    public List<ImageData> images = Collections.synchronizedList(new ArrayList<ImageData>());
    public String failureReason;

    /**
     * 0 means no hash has been computed yet; refreshContentHash relies on that.
     */
    private int contentHash;

    /**
     * Package-private, so drafts are created only by code in this package.
     */
    TopicDraft() {
        id = System.currentTimeMillis();
        lastModifiedTime = id;
    }

    /**
     * Any exception is logged and null is returned. Images and video are stored as nested JSON
     * strings, not objects; fromJSON reads them back with getString and optString.
     */
    @Override
    public String toJsonString() {
        String jsonString = null;
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("id", id);
            json.put("title", title);
            json.put("category", category);
            json.put("content", content);
            json.put("lastModifiedTime", lastModifiedTime);
            json.put("status", status);
            if (images != null) {
                JSONArray imagesJson = new JSONArray();
                for (ImageData image : images) {
                    imagesJson.put(image.toJsonString());
                }
                json.put("images", imagesJson);
            }
            if (video != null) {
                json.put("video", video.toJsonString());
            }
            if (type == 1) {
                // A reply draft needs a non-null originalTopic; otherwise the exception makes the
                // whole method return null.
                json.put("originalTopic", originalTopic.toJson());
            }
            // org.json drops a key whose value is null, and fromJSON's optString then yields "",
            // so a null title, content or failureReason comes back as "".
            json.put("failureReason", failureReason);
            jsonString = json.toString();
        } catch (Exception ex) {
            KTLog.error("KTDraft", "", ex);
        }
        return jsonString;
    }

    public void addImage(String url, String path, boolean needBackupPath) {
        ImageData compressedImage = new ImageData();
        compressedImage.url = url;
        compressedImage.path = path;
        compressedImage.needBackupPath = needBackupPath;
        images.add(compressedImage);
    }

    public boolean hasImages() {
        return images != null && !images.isEmpty();
    }

    /**
     * Whether the draft has no content.
     */
    public boolean isEmpty() {
        // TextUtils.isEmpty checks only for null or zero length, so whitespace counts as content;
        // a video alone does not keep the draft non-empty.
        return TextUtils.isEmpty(title) && TextUtils.isEmpty(content)
                && (images == null || images.isEmpty());
    }

    /**
     * Called by DraftManager before serializing; the first IOException stops the remaining images
     * and aborts that save.
     */
    void writeImages() throws IOException {
        for (ImageData image : images) {
            image.compressToDraft();
        }
    }

    /**
     * Calculate the hash code of the draft content and compare it to the
     * recorded hash code of the content, and update the hash code of the
     * content.
     * 
     * @return The hash code of the content is changed. This might be two cases,
     *         one of which is content has really changed, the other one is that
     *         this is the first time firing this method on this draft
     */
    public boolean refreshContentHash() {
        StringBuilder builder = new StringBuilder();
        // A null content appends the text "null". The title is not hashed, so a title-only edit
        // reports no change.
        builder.append(content);
        builder.append(category);
        if (images != null) {
            for (ImageData image : images) {
                builder.append(image.path);
            }
        }
        int newHash = builder.toString().hashCode();
        // Example: a fresh draft has hash 0, so the first call returns true without touching
        // lastModifiedTime; later calls move it only when the text really differs.
        boolean modefied = newHash != contentHash;
        // It might be the first time this method firing on this draft.
        if (modefied && contentHash != 0) {
            lastModifiedTime = System.currentTimeMillis();
        }
        contentHash = newHash;
        return modefied;
    }

    // -- JsonParsable implementation
    @Override
    public void fromJSON(JSONObject obj, String json) {
        // A null string is ignored entirely and the hash is left unset.
        if (json != null) {
            try {
                JSONObject content = new JSONObject(json);
                // Missing keys give 0 or "" instead of failing.
                id = content.optLong("id");
                category = content.optInt("category");
                title = content.optString("title");
                this.content = content.optString("content");
                type = content.optInt("type");
                lastModifiedTime = content.optLong("lastModifiedTime");
                status = content.optInt("status");
                JSONArray imageArray = content.optJSONArray("images");
                // The image list is replaced only when the key is present; otherwise the existing
                // list is kept.
                if (imageArray != null) {
                    images = new ArrayList<ImageData>();
                    int imageCount = imageArray.length();
                    for (int i = 0; i < imageCount; i++) {
                        ImageData image = new ImageData();
                        image.fromJSON(null, imageArray.getString(i));
                        images.add(image);
                    }
                }
                String videoString = content.optString("video");
                if (!TextUtils.isEmpty(videoString)) {
                    video = new VideoModel();
                    video.fromJSON(null, videoString);
                }
                // For a reply with no originalTopic key, new JSONObject("") throws, so
                // failureReason is not restored.
                if (type == 1) {
                    originalTopic = new Topic();
                    originalTopic.fromJSON(
                            new JSONObject(content.optString("originalTopic")),
                            content.optString("originalTopic"));
                }
                failureReason = content.optString("failureReason");
            } catch (Exception ex) {
                KTLog.error("KTDraft", "", ex);
            }
            // Runs even after a parse error, so the hash reflects whichever fields were set.
            refreshContentHash();
        }
    }

    // -- Identifiable implementation
    @Override
    public String getId() {
        return String.valueOf(id);
    }

}
