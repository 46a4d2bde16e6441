/*
 * Drives chat for the logged-in SDK user. load calls chat/user/login once per user, then opens
 * ChatCache for that user, starts a Poller thread and lists the sessions; logout undoes these
 * steps, saving first. Sending, reading, deleting and downloading change the messages held in
 * ChatCache and save its file after each change, and the Poller adds received messages the same
 * way. Voice playback and recording each keep a single MediaPlayer or MediaRecorder in static
 * fields, with playback run on the main thread. Results reach the UI only through post, as named
 * notifications carrying obj and arg1.
 */
package com.elmetia.chat;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.elmetia.chat.session.ChatSession;
import com.elmetia.core.ApiUrls;
import com.elmetia.core.AppContext;
import com.elmetia.core.ConnectionCheck;
import com.elmetia.login.LoginManager;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.UserModel;
import com.elmetia.net.NetRequests;
import com.elmetia.open.KTError;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.ThreadPool;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The chat service: a separate service of the backend, keyed by the base info's chat_app_key,
 * with its own login (the SDK user logs in to it; chat user ids are the SDK's user ids). While it
 * is logged in, a background thread polls the server for incoming messages and keeps them on the
 * device (ChatCache). Every result is posted as a "kt.chat.*" notification.
 */
public class KTChat {

    private static final String TAG = "KTChat";

    /** How many older messages one history page adds. */
    public static final int PAGE_SIZE = 20;
    /** Pause between two polls for incoming messages, in ms. */
    public static final long POLL_INTERVAL = 2000L;

    /** getChatStatus: the chat service can be used. */
    public static final int STATUS_AVAILABLE = 1;
    /** getChatStatus: the game has no chat app key. */
    public static final int STATUS_NOT_CONFIGURED = 0;
    /** getChatStatus: the last chat login failed. */
    public static final int STATUS_LOGIN_FAILED = 2;

    /**
     * Set to STATUS_LOGIN_FAILED by a failed login, or to the server's "status" field after a
     * successful one.
     */
    private static int chatStatus = STATUS_AVAILABLE;
    /**
     * Set while a login request is in flight so a second load does not start another one; onFinish
     * clears it.
     */
    private static boolean loggingIn;
    /**
     * At most one poller runs; startPolling stops the old one before creating a new one.
     */
    private static Poller poller;
    private static java.util.Observer loginWatcher;

    /**
     * Playback work is posted here, and so is the Poller's logout, so both run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static MediaPlayer player;
    /**
     * Paired with player, so stopPlayer knows which message to mark as stopped.
     */
    private static KTChatMessage playingMessage;
    private static MediaRecorder recorder;
    private static KTChatMessage talkMessage;
    /**
     * Start time of the running recording; finishTalk uses it to measure duration.
     */
    private static long talkStartTime;

    // ---- login and status

    /**
     * Logs in to chat whenever a user logs in to the SDK (from ElmeTia.startWithAppKey); the chat
     * pages learn of it from "kt.chat.user.login.success/failed".
     */
    public static synchronized void watchLogin() {
        // Only the first call registers an observer; later calls do nothing.
        if (loginWatcher != null) {
            return;
        }
        loginWatcher = new java.util.Observer() {
            @Override
            public void update(java.util.Observable observable, Object data) {
                // A kt.login notification that arrives while logged out does nothing here; the
                // Poller handles leaving chat.
                if (LoginManager.isLoggedIn()) {
                    load(AppContext.getContext());
                }
            }
        };
        NotificationCenter.addObserver(loginWatcher, "kt.login");
    }

    public static int getChatStatus(Context context) {
        // A missing chat app key takes precedence over whatever the last login set.
        if (TextUtils.isEmpty(KTBaseInfo.chatGameKey)) {
            return STATUS_NOT_CONFIGURED;
        }
        return chatStatus;
    }

    public static KTChatUser getCurrentUser(Context context) {
        return ChatCache.getChatUser();
    }

    /**
     * Logs the SDK user in to chat if that is not done yet, then loads the session list.
     */
    public static void load(final Context context) {
        if (!LoginManager.isLoggedIn()) {
            post("kt.chat.sessionlist.get.failed", null, 0);
            return;
        }
        final UserModel user = LoginManager.getLoginUser();
        KTChatUser current = ChatCache.getChatUser();
        // The same user is already open, so the login is skipped and only the session list is
        // posted.
        if (current != null && current.getId().equals(user.getId())) {
            loadSessions(context);
            return;
        }
        // A call during a login returns without posting anything; the running login's
        // notifications answer it.
        if (loggingIn) {
            return;
        }
        loggingIn = true;
        KTNetRequest request = NetRequests.createRequest(ApiUrls.buildUrl("chat/user/login"), true,
                new KTNetRequestAdapter() {
                    @Override
                    public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
                        loggingIn = false;
                        // Success also requires the server to return the same user_id; a mismatch
                        // is handled as a failure.
                        if (!success || !user.getId().equals(((JSONObject) result).optString("user_id"))) {
                            KTLog.error(TAG, "chat login failed: " + error);
                            chatStatus = STATUS_LOGIN_FAILED;
                            post("kt.chat.user.login.failed", error, 0);
                            post("kt.chat.sessionlist.get.failed", error, 0);
                            return;
                        }
                        // Uses the server's status, or STATUS_AVAILABLE when the field is missing.
                        chatStatus = ((JSONObject) result).optInt("status", STATUS_AVAILABLE);
                        KTChatUser chatUser = new KTChatUser();
                        ChatCache.copyUserInfo(user, chatUser);
                        // open comes first because updateUnreadCount reads its sessions and the
                        // Poller's receive needs the chat user.
                        ChatCache.open(context, chatUser);
                        ChatCache.updateUnreadCount(context);
                        startPolling(context, user.getId());
                        post("kt.chat.user.login.success", chatUser, 0);
                        loadSessions(context);
                    }
                });
        request.addParam("app_key", KTBaseInfo.chatGameKey);
        request.addParam("user_id", user.getId());
        // Null names and avatars are sent as empty strings.
        request.addParam("nickname", user.nickname == null ? "" : user.nickname);
        request.addParam("head_url", user.headUrl == null ? "" : user.headUrl);
        request.setMethod(1);
        NetRequests.send(request);
    }

    /**
     * Leaves chat: stops polling and playback and forgets the chat user (the messages stay on the
     * device).
     */
    public static void logout(Context context) {
        KTChatUser current = ChatCache.getChatUser();
        if (current == null) {
            return;
        }
        // Polling stops first so no message arrives after close. save runs before close because
        // save needs the chat user.
        stopPolling();
        stopPlaying(context);
        stopTalk(context);
        ChatCache.saveTimestampCache(context);
        ChatCache.save(context);
        ChatCache.close();
        // The badge is cleared directly, since close emptied the sessions it is counted from.
        ConnectionCheck.setFlag(ChatCache.FLAG_CHAT_UNREAD, false);
        post("kt.chat.user.logout.success", current, 0);
    }

    // ---- sessions

    public static void loadSessions(Context context) {
        if (ChatCache.getChatUser() == null) {
            post("kt.chat.sessionlist.get.failed", null, 0);
            return;
        }
        // The list is ordered most recently active first, as built by getTargets.
        post("kt.chat.sessionlist.get.success", ChatCache.getTargets(), 0);
    }

    public static KTChatMessage getLastMessage(Context context, KTChatTarget target) {
        ChatSession session = ChatCache.findSession(target.getId());
        // Read under the class lock because the Poller adds messages from its own thread.
        synchronized (ChatCache.class) {
            return session == null || session.messages.isEmpty() ? null
                    : session.messages.get(session.messages.size() - 1);
        }
    }

    public static int getUnreadCount(Context context, KTChatTarget target) {
        return ChatCache.countUnread(target.getId());
    }

    public static void markSessionAsRead(Context context, KTChatTarget target) {
        ChatSession session = ChatCache.findSession(target.getId());
        if (session == null) {
            return;
        }
        synchronized (ChatCache.class) {
            for (KTChatMessage m : session.messages) {
                if (m.status == 1) {
                    // Status 1 messages become 2, the same change markAsRead makes.
                    m.status = 2;
                }
            }
        }
        ChatCache.save(context);
        ChatCache.updateUnreadCount(context);
    }

    /**
     * @param deleteMedia also delete the media files of the session's messages
     */
    public static void deleteSession(Context context, KTChatTarget target, boolean deleteMedia) {
        ChatSession session = ChatCache.findSession(target.getId());
        if (session == null) {
            return;
        }
        // The session leaves the cache first; the local reference still holds its messages for the
        // media cleanup.
        ChatCache.removeSession(target.getId());
        if (deleteMedia) {
            for (KTChatMessage m : session.messages) {
                deleteMediaFile(context, m);
            }
        }
        ChatCache.save(context);
    }

    /** The chat page of target closed: its next load starts again from the newest page. */
    public static void closeSession(Context context, KTChatTarget target) {
        ChatSession session = target == null ? null : ChatCache.findSession(target.getId());
        if (session != null) {
            // Resetting the window makes the next loadMessages start again from the newest page.
            session.shownCount = 0;
        }
        ChatCache.saveTimestampCache(context);
        ChatCache.save(context);
    }

    // ---- messages

    /**
     * Hands the chat page its messages with target, oldest first: the newest page on the first
     * load, and with older one page more than it has (the page drops what it already shows).
     */
    public static void loadMessages(Context context, KTChatTarget target, boolean older) {
        ArrayList<KTChatMessage> list = new ArrayList<KTChatMessage>();
        ChatSession session = ChatCache.findSession(target.getId());
        if (session != null) {
            synchronized (ChatCache.class) {
                int total = session.messages.size();
                // Examples with 50 messages: the first load sets 20 and returns messages 30 to 49;
                // an older load then sets 40 and returns 10 to 49. A repeat load that is not older
                // keeps its window, capped at the total.
                if (older || session.shownCount == 0) {
                    session.shownCount = Math.min(total, session.shownCount + PAGE_SIZE);
                } else {
                    session.shownCount = Math.min(total, session.shownCount);
                }
                list.addAll(session.messages.subList(total - session.shownCount, total));
            }
        }
        post("kt.chat.messages.load.success", list, 0);
    }

    /**
     * Sends a message (new, or a failed one again); it is kept on the device at once with status
     * 3 and gets 4 or 5 with the server's answer.
     */
    public static void sendMessage(final Context context, final KTChatMessage message) {
        final KTChatUser self = ChatCache.getChatUser();
        // A message sent again keeps its tag and, below, its time.
        if (message.tag == null) {
            message.tag = UUID.randomUUID().toString();
        }
        // Marked as sending before it is stored, so the page shows it right away.
        message.status = 3;
        if (message.time == 0) {
            message.time = System.currentTimeMillis();
        }
        // Without a chat user, the message fails without being stored or sent.
        if (self == null) {
            message.status = 5;
            post("kt.chat.message.send.failed", message, 0);
            return;
        }
        // Stored under the receiver's session with the current user as creator, before the request
        // leaves.
        ChatCache.addMessage(message.receiver, message, self.getId());
        ChatCache.save(context);
        KTNetRequest request = NetRequests.createRequest(ApiUrls.buildUrl("chat/message/send"), true,
                new KTNetRequestAdapter() {
                    @Override
                    public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
                        if (success) {
                            JSONObject json = (JSONObject) result;
                            message.messageId = json.optString("msg_id");
                            // Takes the server's time, keeping the local one when the answer has
                            // none.
                            message.time = json.optLong("time", message.time);
                            if (message.media != null) {
                                message.media.mediaId = json.optString("media_id", null);
                            }
                            message.status = 4;
                        } else {
                            message.status = 5;
                        }
                        // Saved on success and failure alike, so the stored status matches what is
                        // posted.
                        ChatCache.save(context);
                        if (success) {
                            post("kt.chat.message.send.success", message, 0);
                        } else {
                            post("kt.chat.message.send.failed", message,
                                    error instanceof KTError ? ((KTError) error).code : 0);
                        }
                    }
                });
        request.addParam("receiver_id", message.receiver.getId());
        request.addParam("type", message.type);
        request.addParam("tag", message.tag);
        if (message.content != null) {
            request.addParam("content", message.content);
        }
        if (message.getExtendInfo() != null) {
            request.addParam("extra", Base64.encodeToString(message.getExtendInfo(), Base64.NO_WRAP));
        }
        if (message.media != null) {
            request.addParam("duration", message.media.duration);
            // readFile gives null when the recording is missing; the message is then sent without
            // a file.
            byte[] file = ChatCache.readFile(message.media.localPath);
            if (file != null) {
                request.addParam("file", file);
            }
        }
        request.setMethod(1);
        NetRequests.send(request);
    }

    public static void markAsRead(Context context, KTChatMessage message) {
        if (message.status == 1) {
            message.status = 2;
            ChatCache.save(context);
            ChatCache.updateUnreadCount(context);
        }
        post("kt.chat.message.markasread.success", message, 0);
    }

    public static void deleteMessage(Context context, KTChatMessage message) {
        if (message == null) {
            return;
        }
        ChatCache.removeMessage(message);
        deleteMediaFile(context, message);
        ChatCache.save(context);
        ChatCache.updateUnreadCount(context);
    }

    /** Deletes the message's file if it is one chat keeps (a recording or a downloaded file). */
    private static void deleteMediaFile(Context context, KTChatMessage message) {
        // Needs a chat user because mediaDir is built from its id.
        if (message.media == null || ChatCache.getChatUser() == null) {
            return;
        }
        String dir = ChatCache.mediaDir(context).getAbsolutePath();
        for (String path : new String[] { message.media.localPath, message.media.filePath }) {
            // Only files under this user's media directory are deleted; paths elsewhere are left
            // alone.
            if (path != null && path.startsWith(dir)) {
                new File(path).delete();
            }
        }
    }

    /** Fetches the file of a received message; "kt.chat.messages.download.success/failed". */
    public static void downloadMedia(final Context context, final KTChatMessage message) {
        ThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread because fetchMedia blocks on a synchronous request; the
                // store is saved whether or not the download succeeded.
                boolean ok = fetchMedia(context, message);
                ChatCache.save(context);
                post(ok ? "kt.chat.messages.download.success" : "kt.chat.messages.download.failed", message, 0);
            }
        });
    }

    /** Downloads the message's file on this thread; true when it is on the device. */
    private static boolean fetchMedia(Context context, KTChatMessage message) {
        if (message.media == null || TextUtils.isEmpty(message.media.mediaId)) {
            return false;
        }
        // Marked as downloading until the outcome below replaces the state.
        message.media.state = KTChatMedia.stateDownloading;
        JSONObject json = callSync("chat/media/get", false, "media_id", message.media.mediaId);
        if (json != null) {
            try {
                // Named by media id, with .amr for type 1 messages and .jpg for all others.
                File file = new File(ChatCache.mediaDir(context), message.media.mediaId + (message.type == 1 ? ".amr" : ".jpg"));
                FileOutputStream out = new FileOutputStream(file);
                out.write(Base64.decode(json.getString("content"), Base64.NO_WRAP));
                out.close();
                message.media.filePath = file.getAbsolutePath();
                // Both paths point at the downloaded file, which is what playback and
                // deleteMediaFile look at.
                message.media.localPath = file.getAbsolutePath();
                message.media.state = KTChatMedia.stateReady;
                return true;
            } catch (Exception e) {
                KTLog.error(TAG, "cannot keep media " + message.media.mediaId + ": " + e);
            }
        }
        // Any failure, of the request or of writing the file, leaves the media marked remote.
        message.media.state = KTChatMedia.stateRemote;
        return false;
    }

    // ---- voice

    public static void playVoiceMessage(final Context context, final KTChatMessage message) {
        // The "voice heard" map is saved before playback starts.
        ChatCache.saveTimestampCache(context);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any current playback stops first, so only one player exists at a time.
                stopPlayer();
                // filePath is preferred, with localPath as the fallback when filePath is empty.
                String path = message.media == null ? null : message.media.filePath;
                if (TextUtils.isEmpty(path) && message.media != null) {
                    path = message.media.localPath;
                }
                final MediaPlayer mp = new MediaPlayer();
                try {
                    mp.setDataSource(path);
                    mp.prepare();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer p) {
                            // Ignores the completion of a player that a newer playback has already
                            // replaced.
                            if (player == mp) {
                                stopPlaying(context);
                            }
                        }
                    });
                    mp.start();
                } catch (Exception e) {
                    KTLog.error(TAG, "cannot play " + path + ": " + e);
                    // A failed setup releases the player and never becomes the current one.
                    mp.release();
                    message.playing = false;
                    post("kt.chat.message.play.failed", message, 0);
                    return;
                }
                // Stored only after start succeeds, so stopPlayer never sees a player that failed
                // to start.
                player = mp;
                playingMessage = message;
                message.playing = true;
                post("kt.chat.message.play.started", message, 0);
            }
        });
    }

    public static void stopPlaying(Context context) {
        ChatCache.saveTimestampCache(context);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopPlayer();
            }
        });
    }

    /**
     * Runs on the main thread, since both callers post it there.
     */
    private static void stopPlayer() {
        if (player == null) {
            return;
        }
        KTChatMessage message = playingMessage;
        try {
            player.stop();
        } catch (Exception e) {
            KTLog.error(TAG, "stop failed: " + e);
        }
        player.release();
        player = null;
        playingMessage = null;
        message.playing = false;
        post("kt.chat.message.play.stopped", message, 0);
    }

    /**
     * Starts recording a voice message to target.
     *
     * @param encoding 0 AMR narrow band, anything else AAC
     * @param stopAtMax stop by itself after maxMillis ("kt.chat.talk.stop.time.over")
     */
    public static void startTalk(final Context context, KTChatTarget target, int encoding, boolean stopAtMax,
            final int maxMillis) {
        KTChatUser self = ChatCache.getChatUser();
        // One recording at a time, and only while a chat user is logged in.
        if (recorder != null || self == null) {
            post("kt.chat.talk.start.failed", null, 0);
            return;
        }
        KTChatMessage message = new KTChatMessage();
        message.tag = UUID.randomUUID().toString();
        message.type = 1;
        message.status = 3;
        message.sender = self;
        message.receiver = target;
        message.media = new KTChatMedia();
        // The file is named by the message tag, with .amr or .m4a to match the encoding below.
        File file = new File(ChatCache.mediaDir(context), message.tag + (encoding == 0 ? ".amr" : ".m4a"));
        message.media.localPath = file.getAbsolutePath();
        message.media.filePath = file.getAbsolutePath();
        message.media.state = KTChatMedia.stateReady;
        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            if (encoding == 0) {
                r.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            } else {
                r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            r.setOutputFile(file.getAbsolutePath());
            if (stopAtMax) {
                // The recorder stops by itself at this length and reports it through the info
                // listener.
                r.setMaxDuration(maxMillis);
                r.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        // The mr == recorder check ignores reports from a recorder that has
                        // already been finished.
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && mr == recorder) {
                            // Passing maxMillis makes the stored duration exactly the limit, not
                            // the measured time.
                            finishTalk(maxMillis);
                        }
                    }
                });
            }
            r.prepare();
            r.start();
        } catch (Exception e) {
            KTLog.error(TAG, "cannot record: " + e);
            r.release();
            post("kt.chat.talk.start.failed", message, 0);
            return;
        }
        // Stored only after start succeeds, so a failed recorder never blocks the next startTalk.
        recorder = r;
        talkMessage = message;
        talkStartTime = System.currentTimeMillis();
        post("kt.chat.talk.started", message, 0);
    }

    public static void stopTalk(Context context) {
        if (recorder != null) {
            // A recording stopped by hand passes 0, so its duration is the measured time.
            finishTalk(0);
        }
    }

    /** Ends the recording; maxMillis > 0 when it reached its longest length. */
    private static synchronized void finishTalk(int maxMillis) {
        MediaRecorder r = recorder;
        KTChatMessage message = talkMessage;
        if (r == null) {
            return;
        }
        // Cleared before stopping, so a second finishTalk, from the info listener or from
        // stopTalk, returns early.
        recorder = null;
        talkMessage = null;
        long duration = System.currentTimeMillis() - talkStartTime;
        // For example, a 60000 ms limit reached after a measured 60012 ms stores 60000; a manual
        // stop stores the measured time.
        message.media.duration = maxMillis > 0 ? maxMillis : duration;
        // The message time is the end of the recording.
        message.time = System.currentTimeMillis();
        try {
            r.stop();
        } catch (Exception e) {
            KTLog.error(TAG, "stop recording failed: " + e);
            r.release();
            post("kt.chat.talk.stop.failed", message, 0);
            return;
        }
        r.release();
        post(maxMillis > 0 ? "kt.chat.talk.stop.time.over" : "kt.chat.talk.stopped", message, 0);
    }

    /** The microphone level of the running recording, 0..100. */
    public static int getInputVolume(Context context) {
        MediaRecorder r = recorder;
        if (r == null) {
            return 0;
        }
        try {
            // Integer scaling of the peak amplitude since the last call: 16384 gives 50 and 32767
            // gives 100.
            return r.getMaxAmplitude() * 100 / 32767;
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- users, groups, blocking

    public static void blockUser(Context context, final KTChatUser user) {
        setBlocked(context, user, true);
    }

    public static void unblockUser(Context context, final KTChatUser user) {
        setBlocked(context, user, false);
    }

    private static void setBlocked(Context context, final KTChatUser user, final boolean blocked) {
        final String event = blocked ? "kt.chat.user.block" : "kt.chat.user.unblock";
        KTNetRequest request = NetRequests.createRequest(
                ApiUrls.buildUrl(blocked ? "chat/block/add" : "chat/block/remove"), true, new KTNetRequestAdapter() {
                    @Override
                    public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
                        if (success) {
                            // Both the passed user and the session's stored target are updated,
                            // since they may be different objects.
                            user.blocked = blocked;
                            ChatSession session = ChatCache.findSession(user.getId());
                            if (session != null && session.target instanceof KTChatUser) {
                                ((KTChatUser) session.target).blocked = blocked;
                            }
                        }
                        // On success obj is the user; on failure it is the error.
                        post(event + (success ? ".success" : ".failed"), success ? user : error, 0);
                    }
                });
        request.addParam("user_id", user.getId());
        request.setMethod(1);
        NetRequests.send(request);
    }

    /** The users the chat user has blocked: "kt.chat.blocklist.get.success" (obj List<KTChatTarget>). */
    public static void loadBlockList(Context context) {
        KTNetRequest request = NetRequests.createRequest(ApiUrls.buildUrl("chat/block/list"), true,
                new KTNetRequestAdapter() {
                    @Override
                    public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
                        if (!success) {
                            post("kt.chat.blocklist.get.failed", error, 0);
                            return;
                        }
                        List<KTChatTarget> list = new ArrayList<KTChatTarget>();
                        JSONArray ids = ((JSONObject) result).optJSONArray("user_ids");
                        for (int i = 0; ids != null && i < ids.length(); i++) {
                            KTChatUser user = new KTChatUser();
                            user.userId = ids.optString(i);
                            user.blocked = true;
                            // Nickname and avatar are filled in from a session with that user when
                            // there is one; otherwise only the id is known.
                            ChatSession session = ChatCache.findSession(user.userId);
                            if (session != null) {
                                user.nickname = session.target.nickname;
                                user.avatarUrl = session.target.avatarUrl;
                            }
                            list.add(user);
                        }
                        post("kt.chat.blocklist.get.success", list, 0);
                    }
                });
        NetRequests.send(request);
    }

    /** "kt.chat.userinfo.get.success" with a KTChatUser telling whether user is blocked. */
    public static void requestUserInfo(Context context, final KTChatUser user) {
        KTNetRequest request = NetRequests.createRequest(ApiUrls.buildUrl("chat/user/info"), true,
                new KTNetRequestAdapter() {
                    @Override
                    public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
                        if (!success) {
                            post("kt.chat.userinfo.get.failed", error, 0);
                            return;
                        }
                        JSONObject json = (JSONObject) result;
                        KTChatUser info = new KTChatUser();
                        info.userId = json.optString("user_id");
                        info.nickname = json.optString("nickname", null);
                        info.avatarUrl = json.optString("head_url", null);
                        // A missing blocked field counts as not blocked.
                        info.blocked = json.optBoolean("blocked");
                        post("kt.chat.userinfo.get.success", info, 0);
                    }
                });
        request.addParam("user_id", user.getId());
        NetRequests.send(request);
    }

    /**
     * "kt.chat.groupinfo.request.success/failed" (obj KTChatGroup).
     *
     * @param update ask the server even when a stored answer exists
     */
    public static void requestGroupInfo(Context context, final String groupId, boolean update) {
        NetRequests.RequestOptions options = NetRequests.RequestOptions.obtain();
        // A stored answer may be used only when update is false.
        options.cacheEnabled = !update;
        KTNetRequest request = NetRequests.createRequest(ApiUrls.buildUrl("chat/group/info"), true, options,
                new KTNetRequestAdapter() {
                    @Override
                    public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
                        // The group is posted on failure too, carrying only its id.
                        KTChatGroup group = new KTChatGroup(groupId);
                        if (success) {
                            JSONObject json = (JSONObject) result;
                            group.setName(json.optString("name", null));
                            group.setAvatarUrl(json.optString("head_url", null));
                            group.setMemberCount(json.optInt("member_count"));
                        }
                        post(success ? "kt.chat.groupinfo.request.success" : "kt.chat.groupinfo.request.failed", group, 0);
                    }
                });
        request.addParam("group_id", groupId);
        NetRequests.send(request);
    }

    // ---- incoming messages

    private static void startPolling(Context context, String userId) {
        stopPolling();
        // The application context is used when there is one.
        poller = new Poller(context.getApplicationContext() != null ? context.getApplicationContext() : context, userId);
        poller.start();
    }

    private static void stopPolling() {
        if (poller != null) {
            // The flag is cleared before the interrupt, which wakes the thread from its sleep.
            poller.running = false;
            poller.interrupt();
            poller = null;
        }
    }

    /** Asks the server for what arrived, while the SDK user stays the one logged in to chat. */
    private static class Poller extends Thread {
        final Context context;
        final String userId;
        /**
         * Volatile because stopPolling writes it from another thread.
         */
        volatile boolean running = true;

        Poller(Context context, String userId) {
            super("kt-chat-poll");
            // A daemon thread, so it does not keep the process alive.
            setDaemon(true);
            this.context = context;
            this.userId = userId;
        }

        @Override
        public void run() {
            while (running) {
                // The loop ends once the SDK user logs out or a different user logs in.
                if (!LoginManager.isLoggedIn() || !userId.equals(LoginManager.getLoginUser().getId())) {
                    // logout is posted to the main thread, and the thread then ends.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // unless a newer login has replaced this poller (and its user) by now
                            if (running) {
                                logout(context);
                            }
                        }
                    });
                    return;
                }
                // A synchronous call that blocks this thread until the server answers.
                JSONObject json = callSync("chat/message/poll", true);
                // running is checked again after the call, so a poller stopped during the call
                // drops its answer.
                if (json != null && running) {
                    receive(context, json.optJSONArray("messages"));
                }
                try {
                    Thread.sleep(POLL_INTERVAL);
                } catch (InterruptedException e) {
                    // An interrupt from stopPolling ends the thread.
                    return;
                }
            }
        }
    }

    /** Keeps the polled messages (with their files) and hands each to the UI. */
    private static void receive(Context context, JSONArray messages) {
        KTChatUser self = ChatCache.getChatUser();
        // The loop stops if the chat user is gone.
        for (int i = 0; messages != null && self != null && i < messages.length(); i++) {
            JSONObject json = messages.optJSONObject(i);
            KTChatMessage m = ChatCache.messageFromJson(json);
            // Received messages start as unread.
            m.status = 1;
            String senderId = json.optString("sender_id");
            // The sender object of an existing session is reused, so name changes from extra apply
            // to the stored target.
            ChatSession session = ChatCache.findSession(senderId);
            KTChatUser sender;
            if (session != null && session.target instanceof KTChatUser) {
                sender = (KTChatUser) session.target;
            } else {
                sender = new KTChatUser();
                sender.userId = senderId;
            }
            if (m.getExtendInfo() != null) {
                try {
                    JSONObject extra = new JSONObject(new String(m.getExtendInfo(), "UTF-8"));
                    // The sender's name and avatar come from the message's extra JSON; absent keys
                    // keep the old values.
                    sender.nickname = extra.optString("sender_nickname", sender.nickname);
                    sender.avatarUrl = extra.optString("sender_headurl", sender.avatarUrl);
                } catch (Exception e) {
                    KTLog.error(TAG, "bad extra of " + m.messageId);
                }
            }
            m.sender = sender;
            m.receiver = self;
            if (m.media != null) {
                // The file is downloaded on this thread before the message is stored, so it
                // arrives with its local path.
                fetchMedia(context, m);
            }
            // A new session is created with the sender as its creator.
            ChatCache.addMessage(sender, m, senderId);
            post("kt.chat.message.receive_success", m, 0);
        }
        // The store is saved and the badge updated once per non-empty batch, not once per message.
        if (messages != null && messages.length() > 0) {
            ChatCache.save(context);
            ChatCache.updateUnreadCount(context);
        }
    }

    // ---- helpers

    /** One call on this thread; the answer's data, or null when it failed. */
    private static JSONObject callSync(String path, boolean post, String... params) {
        // A one-slot array lets the anonymous listener hand back its result.
        final Object[] answer = new Object[1];
        KTNetRequest request = NetRequests.createRequest(ApiUrls.buildUrl(path), true, new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
                answer[0] = success ? result : null;
            }
        });
        // params are read as name, value pairs, such as ("media_id", id); a trailing odd element
        // is ignored.
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.addParam(params[i], params[i + 1]);
        }
        if (post) {
            request.setMethod(1);
        }
        request.setSynchronous(true);
        NetRequests.send(request);
        // answer[0] is read right after send, so this relies on the synchronous request having run
        // onFinish by then. A non-JSON result counts as failure.
        return answer[0] instanceof JSONObject ? (JSONObject) answer[0] : null;
    }

    private static void post(String name, Object obj, int arg1) {
        Notification n = new Notification(name);
        n.obj = obj;
        n.arg1 = arg1;
        NotificationCenter.post(n);
    }
}
