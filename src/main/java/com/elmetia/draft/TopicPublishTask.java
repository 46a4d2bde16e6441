/*
 * Runs the publishing of one draft as a queued task. A video draft creates a video record, uploads
 * the file through VideoUploader and confirms the upload; an image draft decodes and compresses
 * images on the bitmap executor and sends them with the text; otherwise the text is sent alone.
 * Results come back through setState, with 2 and the server result on success or 3 and an error on
 * failure. The state hooks write the draft's status back through DraftManager, and progress goes
 * out as kt.createtopic.progress notifications that TopicPublishController shows. A static
 * timestamp makes each text or image request wait until 10 seconds after the previous one started
 * or finished.
 */
package com.elmetia.draft;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.elmetia.core.Identifiable;
import com.lanvotec.error.LanvotecError;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.Task;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.s.pagination.TopicReplyPagination;
import com.elmetia.core.AppContext;
import com.elmetia.core.ConnectionCheck;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.SdkConfig;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ImageData;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.VideoModel;
import com.elmetia.open.KTError;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.video.VideoUploader;
import com.elmetia.video.VideoUtils;
import com.elmetia.video.VideoUploader.UploadParams;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Publishes a topic or reply draft together with its images or video.
 */
@TargetApi(8)
public class TopicPublishTask extends Task implements Identifiable {
    /**
     * Must be set before execute; release sets it to null, after which any hook that reads it
     * would throw.
     */
    public TopicDraft draft;
    public int progress;
    /**
     * Static, so the wait in uploadImages applies across all publish tasks.
     */
    private static long lastUploadTime;
    /**
     * Used only to report elapsed seconds when a video upload is cancelled.
     */
    private long startTime;

    public TopicPublishTask() {
        taskKey = "topic";
    }

    /**
     * Example: 10000 total bytes give an 80 threshold; 5000 uploaded gives 40, and one of two
     * files done adds 20*1/2 = 10, for 50.
     */
    private void updateProgress(int bytesTotal, int bytesUploaded, int count, int uploaded) {
        // Uploads larger than 5 * 1024 bytes give the byte count 80 percent of the bar; smaller
        // ones 50.
        int progressThreshold = bytesTotal > 5 * 1024 ? 80 : 50;
        // Progress of the uploaded bytes.
        if (bytesTotal > 0) {
            progress = bytesUploaded * progressThreshold / bytesTotal;
        }
        // Progress of the uploaded files.
        if (count > 0) {
            // Without a byte total the file count alone fills the bar.
            int progressFixed = (bytesTotal == 0) ? 0 : progressThreshold;
            progress += (100 - progressFixed) * uploaded / count;
        }
        postProgress(progress);
    }

    private void postProgress(int progress) {
        // After release the draft is null and progress is no longer posted.
        if (draft != null) {
            Notification notification = new Notification("kt.createtopic.progress");
            notification.arg1 = progress;
            notification.obj = this;
            NotificationCenter.post(notification);
            KTLog.debug("KTTopicPublishTask", "dbg.postNotification:arg1=" + notification.arg1 + ",obj=" + notification.obj);
        }
    }

    /**
     * Clearing the draft makes getId return null; hence release runs last in onSucceeded and
     * onFailed.
     */
    private void release() {
        taskKey = null;
        draft = null;
    }

    @Override
    protected void execute() {
        startTime = System.currentTimeMillis();
        // The base execute runs first, before any upload starts.
        super.execute();
        final List<ImageData> images = draft.images;
        // In this branch images are never decoded: an empty path or a missing file sends the text
        // without images.
        if (SdkConfig.FeatureFlags.isVideoEnabled() && draft.video != null) {
            if (!TextUtils.isEmpty(draft.video.path)) {
                if (new File(draft.video.path).exists()) {
                    // With no resolution the video is registered as 0 x 0.
                    int[] resolution = draft.video.getResolution();
                    int width = 0;
                    int height = 0;
                    if (resolution != null) {
                        width = resolution[0];
                        height = resolution[1];
                    }

                    // On success the video id, token and key returned by the server are copied
                    // onto draft.video and used for the file upload.
                    TopicApi.createVideo(draft.video.duration, draft.video.size,
                            draft.category, width, height, draft.title, draft.content,
                            draft.video.signType, new KTNetRequestAdapter() {
                                @Override
                                public void onFinish(KTNetRequest request, boolean success, Object result, Object tag) {
                                    if (success) {
                                        final VideoModel video = (VideoModel) result;
                                        draft.video.videoId = video.videoId;
                                        draft.video.token = video.token;
                                        draft.video.key = video.key;
                                        UploadParams params = new UploadParams();
                                        params.key = video.key;
                                        params.videoPath = draft.video.path;
                                        params.token = video.token;
                                        params.region = VideoUtils.getSignatureFlag();
                                        params.primaryUploadingHost = KTBaseInfo.videoHost;
                                        params.secondaryUploadingHost = KTBaseInfo.videoHostBackup;
                                        // The callback handler runs on the main thread. what 1
                                        // saves the draft so the new video fields are stored, then
                                        // confirms with state 1; what 2 confirms with state -1;
                                        // what 3 posts the Integer in obj as progress.
                                        VideoUploader.uploadVideo(AppContext.getContext(), params, new Handler(
                                                Looper.getMainLooper(), new Handler.Callback() {
                                                    @Override
                                                    public boolean handleMessage(Message msg) {
                                                        switch (msg.what) {
                                                            case 1:
                                                                DraftManager.saveDraft(
                                                                        AppContext.getContext(), draft);
                                                                uploadVideo(draft.video, 1, msg.obj);
                                                                break;
                                                            case 2:
                                                                uploadVideo(draft.video, -1, msg.obj);
                                                                break;
                                                            case 3:
                                                                postProgress(((Integer) msg.obj).intValue());
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        // Returning false lets the Handler's own
                                                        // handleMessage run as well, as the Handler.Callback
                                                        // contract defines.
                                                        return false;
                                                    }
                                                }));

                                    } else {
                                        // If the video record cannot be created, the task fails
                                        // with the request tag.
                                        setState(3, tag);
                                    }
                                }
                            });
                } else {
                    uploadImages(null, null);
                }

            } else {
                uploadImages(null, null);
            }
        } else if (images != null && !images.isEmpty()) {
            // Decoding and compressing run on the bitmap executor, so the upload request is also
            // sent from that thread.
            BitmapUtil.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ArrayList<byte[]> bitmaps = new ArrayList<byte[]>();
                    List<Integer> bitmapSizes = new ArrayList<Integer>();
                    // Images beyond ImageConfig.maxImageCount are skipped; a file that fails to
                    // decode or compress is dropped silently.
                    int imageCount = Math.min(images.size(), ImageConfig.maxImageCount);
                    for (int i = 0; i < imageCount; i++) {
                        Bitmap bitmap = BitmapUtil.decodeFile(
                                images.get(i).path, 1440, 1440);
                        if (bitmap != null) {
                            byte[] bi = BitmapUtil.compress(bitmap, ImageConfig.compressQuality);
                            if (bi != null) {
                                bitmaps.add(bi);
                                // Same 16-bit packing as ScaledImageLoader: 1440 x 1080 becomes
                                // 0x05A00438.
                                bitmapSizes.add(((bitmap.getWidth() & 0x0000FFFF) << 16)
                                        | (bitmap.getHeight() & 0x0000FFFF));
                            }
                        }
                    }
                    // If no image survived, null is passed, and uploadImages then proceeds only
                    // when there is text.
                    uploadImages(bitmaps.isEmpty() ? null : bitmaps, bitmapSizes);
                }
            });
        } else {
            uploadImages(null, null);
        }
    }

    @Override
    protected void onStateChanged(int state) {
        super.onStateChanged(state);
        // In state 4 (cancelled) with a video, the upload is cancelled and confirmed with state 0,
        // sending file size, elapsed seconds and network type.
        if (state == 4 && SdkConfig.FeatureFlags.isVideoEnabled() && draft.video != null
                && !TextUtils.isEmpty(draft.video.path)) {
            Context context = AppContext.getContext();

            VideoUploader.cancelUploading(context, VideoUtils.getSignatureFlag());
            Map<String, Object> videoUploadContext = new HashMap<String, Object>();
            KTPluginError err = new KTPluginError(
                    0, null, null, null, videoUploadContext);
            File file = new File(draft.video.path);
            if (file.exists()) {
                videoUploadContext.put("fileSize", file.length());
            }
            videoUploadContext.put("totalDuration",
                    (System.currentTimeMillis() - startTime) / 1000.0);
            videoUploadContext.put("connType", SysUtils.getNetworkType(context));
            uploadVideo(draft.video, 0, err);
        }

        // Runs on every state change, so the draft is stored back with status 0 each time.
        draft.status = 0;
        DraftManager.saveDraft(AppContext.getContext(), draft);
    }

    /**
     * On success, state 1 marks the task done (state 2), sets flag 1024 and logs an event, while
     * state -1 fails it with the original upload error; on failure any state but 0 fails it with
     * the request tag.
     */
    protected void uploadVideo(final VideoModel video, final int state, final Object tag) {
        Map<String, Object> videoUploadContext = null;
        if (state == 1) {
            // For state 1, tag must be the map from the upload handler, and its "response" entry
            // is forwarded.
            Map<String, Object> uploadContext = (Map<String, Object>) tag;
            videoUploadContext = (Map<String, Object>) uploadContext.get("response");
        } else {
            KTPluginError uploadError = (KTPluginError) tag;
            if (uploadError != null && uploadError.context != null && uploadError.context instanceof Map) {
                // For other states, the error's context is forwarded only when it is a Map,
                // otherwise null is sent.
                videoUploadContext = (Map<String, Object>) uploadError.context;
            }
        }
        TopicApi.confirmVideo(video.videoId, state, videoUploadContext,
                new KTNetRequestAdapter() {
                    @Override
                    public void onFinish(KTNetRequest request, boolean success, Object result, Object requestTag) {
                        if (success) {
                            if (state == 1) {
                                setState(2, null);
                                ConnectionCheck.setFlag(1024, true);
                                if (SdkConfig.videoSignature.isEnabled()) {
                                    NotificationCenter.postByName("kt_video_signature_tryout_"
                                            + LoginManager.getLoginUser().userId);
                                }
                                Analytics.logEvent("video");
                            } else if (state == -1) {
                                setState(3, tag);
                            }
                        } else if (state != 0) {
                            setState(3, requestTag);
                        }
                    }
                });
    }

    @Override
    protected void onSucceeded(Object result) {
        // Both topics and replies add one to the user's topicCount; for a reply, result must be a
        // TopicReplyPagination.
        super.onSucceeded(result);
        TopicReplyPagination reply;
        switch (draft.type) {
            case 0:
                if (LoginManager.isLoggedIn()) {
                    LoginManager.getLoginUser().topicCount++;
                }
                NotificationCenter.postByName("kt.createdtopic");
                break;
            case 1:
                if (LoginManager.isLoggedIn()) {
                    LoginManager.getLoginUser().topicCount++;
                }
                reply = (TopicReplyPagination) result;
                if (draft.originalTopic != null) {
                    draft.originalTopic.replyCount++;
                }
                Notification notification = new Notification("kt.createdreply");
                notification.obj = reply;
                NotificationCenter.post(notification);
                break;
        }
        draft.status = 3;
        // The published draft leaves the stored list, and the file is rewritten.
        DraftManager.removeDraft(AppContext.getContext(), draft.id);

        // 这一步必须最后执行
        release();
    }

    protected void uploadImages(ArrayList<byte[]> images, List<Integer> imageSizes) {
        // Proceeds when there are images or any title or content; otherwise the task fails with
        // the image-request error string.
        if (images != null || !TextUtils.isEmpty(draft.content) || !TextUtils.isEmpty(draft.title)) {
            // Sleeps on the calling thread in 200 ms steps until 10 seconds after lastUploadTime;
            // an interrupt is logged and the wait continues.
            while (System.currentTimeMillis() < lastUploadTime + 10000) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    KTLog.error("KTTopicPublishTask", "", ex);
                }
            }

            // Status 2 is set on the object only; it is not saved here.
            draft.status = 2;
            switch (draft.type) {
                case 0:
                    // Set both when the request starts and when it finishes, so the next upload
                    // waits until 10 seconds after this one finishes.
                    lastUploadTime = System.currentTimeMillis();
                    TopicApi.createTopic(draft.title, draft.content, draft.category, images, imageSizes,
                            new KTNetRequestAdapter() {
                                @Override
                                public void onProgress(KTNetRequest request, int bytesTotal, int bytesUploaded,
                                        int filesTotal, int filesUploaded) {
                                    updateProgress(bytesTotal, bytesUploaded, filesTotal, filesUploaded);
                                }

                                @Override
                                public void onFinish(KTNetRequest request, boolean success, Object result, Object tag) {
                                    lastUploadTime = System.currentTimeMillis();
                                    if (success) {
                                        setState(2, result);
                                    } else {
                                        setState(3, tag);
                                    }
                                }
                            });
                    break;
                case 1:
                    lastUploadTime = System.currentTimeMillis();
                    // A reply sends no title and no image sizes, and needs a non-null
                    // originalTopic.
                    TopicApi.createTopicReply(draft.content, images, draft.originalTopic.topicId,
                            new KTNetRequestAdapter() {
                                @Override
                                public void onProgress(KTNetRequest request, int bytesTotal, int bytesUploaded,
                                        int filesTotal, int filesUploaded) {
                                    updateProgress(bytesTotal, bytesUploaded, filesTotal, filesUploaded);
                                }

                                @Override
                                public void onFinish(KTNetRequest request, boolean success, Object result, Object tag) {
                                    lastUploadTime = System.currentTimeMillis();
                                    if (success) {
                                        setState(2, result);
                                    } else {
                                        setState(3, tag);
                                    }
                                }
                            });
                    break;
            }
        } else {
            setState(3, new KTError(-1, AppContext.getContext().getString(R.string.kt_request_img_failed)));
        }
    }

    @Override
    protected void onLimitReached(int limit) {
        // The draft goes back to status 0 and is stored, then a toast shows the limit formatted
        // into the kt_topic_task_limit text.
        super.onLimitReached(limit);
        draft.status = 0;
        DraftManager.saveDraft(AppContext.getContext(), draft);
        Context context = AppContext.getContext();
        String result = Analytics.format(context.getString(
                R.string.kt_topic_task_limit), new Object[]{Integer.valueOf(limit)});
        Analytics.showToast(result);
    }

    @Override
    protected void onFailed(Object error) {
        super.onFailed(error);
        draft.status = 0;
        if (error != null) {
            // The error is assumed to be a LanvotecError; its description is kept on the draft
            // for display.
            LanvotecError err = (LanvotecError) error;
            // Saved with the draft so the reason survives a restart.
            draft.failureReason = err.description;
        }
        DraftManager.saveDraft(AppContext.getContext(), draft);

        // 这一步必须最后执行，draft释放后无法再访问
        release();
    }

    @Override
    public String getId() {
        // Returns null once release has run.
        return draft == null ? null : draft.getId();
    }
}
