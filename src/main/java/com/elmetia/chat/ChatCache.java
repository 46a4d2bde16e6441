/*
 * Holds one chat user's state in static fields guarded by the class lock. open loads the user's
 * JSON store into the sessions map, the message methods change that map, and save writes the whole
 * map back, so callers save after each change. Map order follows activity: addMessage moves a
 * session to the end, and getTargets reverses the order for display. storeFile and mediaDir need
 * chatUser, so open comes first, and save does nothing after close. Unread counts drive a
 * ConnectionCheck flag, and profile loading renames targets in place.
 */
package com.elmetia.chat;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.elmetia.account.api.AccountApi;
import com.elmetia.chat.model.FriendshipSessionInfo;
import com.elmetia.chat.session.ChatSession;
import com.elmetia.chat.tooltip.FriendshipTooltip;
import com.elmetia.core.AppContext;
import com.elmetia.core.ConnectionCheck;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserModel;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * What chat keeps on the device for the current chat user: the sessions with their messages
 * (a JSON file per user under files/kt_chat), the media files, and the "voice heard" map
 * (message id -> time, in the preferences), which drives the 7-day "new" dot of voice messages.
 */
public class ChatCache {

    private static final String TAG = "ChatCache";
    private static final String PREF_VOICE_HEARD = "kt_chat_voice_heard";
    /** ConnectionCheck bit of the chat tab's unread badge. */
    public static final int FLAG_CHAT_UNREAD = 256;

    private static KTChatUser chatUser;
    private static String currentTargetId;
    /**
     * Keyed by target id. Insertion order is the order of last activity, oldest first, because
     * addMessage removes a session and puts it back.
     */
    private static final LinkedHashMap<String, ChatSession> sessions = new LinkedHashMap<String, ChatSession>();
    /**
     * Loaded lazily from the preferences by getTimestampCache and kept for the rest of the
     * process; close does not clear it.
     */
    private static JSONObject timestampCache;

    static synchronized void open(Context context, KTChatUser user) {
        chatUser = user;
        // Cleared before reading, so a missing or unreadable file leaves the new user with no
        // sessions instead of the previous user's.
        sessions.clear();
        File file = storeFile(context);
        if (!file.exists()) {
            return;
        }
        try {
            byte[] bytes = readFile(file.getAbsolutePath());
            // Stored shape is {"sessions":[{"target","creator_id","messages":[...]}]}; a missing
            // sessions array means there are no sessions.
            JSONArray array = new JSONObject(new String(bytes, "UTF-8")).optJSONArray("sessions");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject s = array.getJSONObject(i);
                ChatSession session = new ChatSession(KTChatTarget.fromJson(s.getJSONObject("target")),
                        s.optString("creator_id", null));
                JSONArray messages = s.optJSONArray("messages");
                for (int j = 0; messages != null && j < messages.length(); j++) {
                    KTChatMessage m = messageFromJson(messages.getJSONObject(j));
                    // Stored messages keep only ids, so sender and receiver are rebuilt. A sender
                    // id equal to the user's makes the message outgoing to the session target; any
                    // other id makes it incoming from that target.
                    boolean self = user.getId().equals(messages.getJSONObject(j).optString("sender_id"));
                    m.sender = self ? user : session.target;
                    m.receiver = self ? session.target : user;
                    session.messages.add(m);
                }
                // Sessions are put back in file order, which save wrote in map order, so the
                // activity order survives a restart.
                sessions.put(session.target.getId(), session);
            }
        } catch (Exception e) {
            // A failure partway through keeps the sessions read before it.
            KTLog.error(TAG, "cannot read the chat store: " + e);
        }
    }

    static byte[] readFile(String path) {
        // Gives null for an empty path or a missing file; callers treat null as no data.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        try {
            File file = new File(path);
            // The array is sized from the file length at this moment. The loop then fills it,
            // because one read call may return fewer bytes than asked for.
            byte[] bytes = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            in.close();
            return bytes;
        } catch (Exception e) {
            KTLog.error(TAG, "cannot read " + path + ": " + e);
            return null;
        }
    }

    static synchronized void close() {
        // Drops the sessions from memory only; the file stays on disk. With chatUser null, save
        // does nothing until the next open.
        chatUser = null;
        sessions.clear();
    }

    static KTChatUser getChatUser() {
        return chatUser;
    }

    static synchronized void save(Context context) {
        if (chatUser == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray();
            // Written in map order, so the least recently active session comes first in the file.
            for (ChatSession session : sessions.values()) {
                JSONObject s = new JSONObject();
                s.put("target", session.target.toJson());
                s.putOpt("creator_id", session.creatorId);
                JSONArray messages = new JSONArray();
                for (KTChatMessage m : session.messages) {
                    messages.put(messageToJson(m));
                }
                s.put("messages", messages);
                array.put(s);
            }
            File file = storeFile(context);
            // Creates files/kt_chat on the first save.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // Every save rewrites the whole store.
            out.write(new JSONObject().put("sessions", array).toString().getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            KTLog.error(TAG, "cannot write the chat store: " + e);
        }
    }

    private static File storeFile(Context context) {
        return new File(new File(context.getFilesDir(), "kt_chat"), chatUser.getId() + ".json");
    }

    /** Where the media files of the current chat user are kept. */
    static File mediaDir(Context context) {
        // Created on every call, so callers can write into it at once; this needs a chat user.
        File dir = new File(new File(context.getFilesDir(), "kt_chat"), chatUser.getId() + "_media");
        dir.mkdirs();
        return dir;
    }

    static JSONObject messageToJson(KTChatMessage m) throws Exception {
        JSONObject json = new JSONObject();
        // putOpt leaves out null fields, and messageFromJson reads them back as null. Sender and
        // receiver are kept as ids only.
        json.putOpt("tag", m.tag);
        json.putOpt("msg_id", m.messageId);
        json.put("type", m.type);
        json.put("status", m.status);
        json.putOpt("content", m.content);
        json.put("time", m.time);
        json.putOpt("sender_id", m.sender == null ? null : m.sender.getId());
        json.putOpt("receiver_id", m.receiver == null ? null : m.receiver.getId());
        if (m.getExtendInfo() != null) {
            // Binary extra data is Base64-encoded without line breaks so it fits in a JSON string.
            json.put("extra", Base64.encodeToString(m.getExtendInfo(), Base64.NO_WRAP));
        }
        // Media fields are written only for media messages; messageFromJson checks for their
        // presence to rebuild the media object.
        if (m.media != null) {
            json.putOpt("media_id", m.media.mediaId);
            json.put("duration", m.media.duration);
            json.putOpt("local_path", m.media.localPath);
            json.putOpt("file_path", m.media.filePath);
            json.put("media_state", m.media.state);
        }
        return json;
    }

    /** A message from its stored or received JSON; sender and receiver are left to the caller. */
    static KTChatMessage messageFromJson(JSONObject json) {
        KTChatMessage m = new KTChatMessage();
        // optString with a null fallback keeps absent keys as null rather than an empty string.
        m.tag = json.optString("tag", null);
        m.messageId = json.optString("msg_id", null);
        m.type = json.optInt("type");
        m.status = json.optInt("status");
        m.content = json.optString("content", null);
        m.time = json.optLong("time");
        String extra = json.optString("extra", null);
        if (!TextUtils.isEmpty(extra)) {
            m.setExtra(Base64.decode(extra, Base64.NO_WRAP));
        }
        // Any one of these keys marks a media message, matching what messageToJson writes; JSON
        // that has only file_path gets no media object.
        if (json.has("media_id") || json.has("local_path") || json.has("duration")) {
            m.media = new KTChatMedia();
            m.media.mediaId = json.optString("media_id", null);
            m.media.duration = json.optLong("duration");
            m.media.localPath = json.optString("local_path", null);
            m.media.filePath = json.optString("file_path", null);
            m.media.state = json.optInt("media_state");
        }
        return m;
    }

    // ---- sessions and messages

    static synchronized List<KTChatTarget> getTargets() {
        ArrayList<KTChatTarget> targets = new ArrayList<KTChatTarget>();
        for (ChatSession session : sessions.values()) {
            // Inserting at index 0 reverses the map order, so the most recently active target
            // comes first; for example, map A, B, C gives C, B, A.
            targets.add(0, session.target);
        }
        return targets;
    }

    static synchronized ChatSession findSession(String targetId) {
        // A null id gives null without a map lookup.
        return targetId == null ? null : sessions.get(targetId);
    }

    /** The session with target, opened (by creatorId) if there is none yet. */
    static synchronized ChatSession openSession(KTChatTarget target, String creatorId) {
        // An existing session keeps its own creator; creatorId applies only to a new session.
        ChatSession session = sessions.get(target.getId());
        if (session == null) {
            session = new ChatSession(target, creatorId);
            sessions.put(target.getId(), session);
        }
        return session;
    }

    static synchronized void removeSession(String targetId) {
        sessions.remove(targetId);
    }

    /** Adds m to its session (moved to the top of the list) unless it is there already. */
    static synchronized ChatSession addMessage(KTChatTarget target, KTChatMessage m, String creatorId) {
        // Removing and putting again moves the session to the end of the map, which getTargets
        // shows first.
        ChatSession session = sessions.remove(target.getId());
        if (session == null) {
            session = new ChatSession(target, creatorId);
        }
        sessions.put(target.getId(), session);
        // A message already in the list, such as a failed one that sendMessage sends again, is not
        // added twice; its session still moves to the top.
        if (!session.messages.contains(m)) {
            session.messages.add(m);
            if (target.getId().equals(currentTargetId)) {
                // While this target's chat page is open, its window of shown messages grows by one
                // per new message, so loadMessages keeps everything shown plus the newcomer.
                session.shownCount++;
            }
        }
        return session;
    }

    static synchronized boolean removeMessage(KTChatMessage m) {
        ChatSession session = getSession(m);
        if (session != null && session.messages.remove(m)) {
            // Mirrors addMessage: the open page's window shrinks with the removed message but
            // never goes below zero.
            if (session.shownCount > 0 && session.target.getId().equals(currentTargetId)) {
                session.shownCount--;
            }
            return true;
        }
        return false;
    }

    /** The session m belongs to: the one with the other side of the message. */
    public static synchronized ChatSession getSession(KTChatMessage m) {
        // Outgoing messages and messages to a group belong to the receiver's session; incoming
        // ones belong to the sender's. For example, a message from user B to the current user is
        // found under B's id.
        KTChatTarget other = isSelfMessage(m) || m.receiver instanceof KTChatGroup ? m.receiver : m.sender;
        return other == null ? null : sessions.get(other.getId());
    }

    public static boolean isDeleted(KTChatMessage m) {
        ChatSession session = getSession(m);
        // Only the contains check takes the lock here, because getSession takes it on its own.
        synchronized (ChatCache.class) {
            return session == null || !session.messages.contains(m);
        }
    }

    public static boolean isSelfMessage(KTChatMessage m) {
        // Read once into a local so a concurrent close cannot null it between the check and the
        // use.
        KTChatUser user = chatUser;
        return user != null && m.sender != null && user.getId().equals(m.sender.getId());
    }

    public static void setCurrentTargetId(String targetId) {
        currentTargetId = targetId;
    }

    static String getCurrentTargetId() {
        return currentTargetId;
    }

    /** Fills the chat user's nickname and avatar in from the SDK user. */
    public static void setChatUser(UserModel user, KTChatUser toUser) {
        // Copies only when both ids match, so another user's profile never overwrites this one.
        if (user != null && toUser != null && user.getId() != null && user.getId().equals(toUser.getId())) {
            toUser.nickname = user.nickname;
            toUser.avatarUrl = user.headUrl;
        }
    }

    public static void copyUserInfo(UserModel user, KTChatUser toUser) {
        toUser.userId = user.userId;
        toUser.nickname = user.nickname;
        toUser.avatarUrl = user.headUrl;
    }

    // ---- type-4 messages: a friendship opened the session; content {"creator_id"}

    public static FriendshipSessionInfo getExtra(KTChatMessage m) {
        // Only type 4 messages with content carry this info. Any other message, or content that is
        // not JSON with creator_id, gives null.
        if (m.type != 4 || TextUtils.isEmpty(m.content)) {
            return null;
        }
        try {
            return new FriendshipSessionInfo(new JSONObject(m.content).getString("creator_id"));
        } catch (Exception e) {
            return null;
        }
    }

    public static FriendshipTooltip parseTooltip(KTChatMessage m) {
        FriendshipSessionInfo info = getExtra(m);
        return info == null ? null : new FriendshipTooltip(info);
    }

    /** Whether the current user opened the session the tip is about. */
    public static boolean isForReceiver(KTChatMessage m) {
        FriendshipSessionInfo info = getExtra(m);
        KTChatUser user = chatUser;
        return info != null && user != null && user.getId().equals(info.senderId);
    }

    // ---- unread counts

    static synchronized int countUnread(String targetId) {
        // Counts the messages with status 1, which markAsRead turns into 2; an unknown target
        // counts 0.
        ChatSession session = sessions.get(targetId);
        int count = 0;
        if (session != null) {
            for (KTChatMessage m : session.messages) {
                if (m.status == 1) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Sets the chat tab's unread badge from all sessions. */
    public static void updateUnreadCount(Context context) {
        int total = 0;
        // getTargets and countUnread take the lock separately, so the total is a sum over a
        // snapshot of the targets.
        for (KTChatTarget target : getTargets()) {
            total += countUnread(target.getId());
        }
        // The old flag is read first so the notification fires only when the badge turns on or
        // off. For example, going from 3 unread to 5 posts nothing.
        boolean was = ConnectionCheck.isFlagSet(FLAG_CHAT_UNREAD);
        ConnectionCheck.setFlag(FLAG_CHAT_UNREAD, total > 0);
        if (was != (total > 0)) {
            NotificationCenter.postByName("kt.newmsgstatus.changed");
        }
    }

    // ---- the "voice heard" map

    public static synchronized JSONObject getTimestampCache() {
        // Read from the preferences once; a saved value that does not parse starts an empty map.
        if (timestampCache == null) {
            String saved = PreferenceHelper.getPreferences(AppContext.getContext()).getString(PREF_VOICE_HEARD, null);
            try {
                timestampCache = saved == null ? new JSONObject() : new JSONObject(saved);
            } catch (Exception e) {
                timestampCache = new JSONObject();
            }
        }
        return timestampCache;
    }

    static synchronized void saveTimestampCache(Context context) {
        if (timestampCache != null) {
            // Writes only if the map was ever loaded.
            PreferenceHelper.putString(context, PREF_VOICE_HEARD, timestampCache.toString());
        }
    }

    // ---- nicknames and avatars of chat targets

    /**
     * Fills nickname and avatar of the user targets that have none (all of them with reload) from
     * the SDK's user profiles, then sends handler what 3 (obj targets) or 4 (obj KTError).
     * Returns the tag of the request started (for the page to cancel it), or 0 when none was
     * needed and handler is answered at once.
     */
    public static int loadUserProfiles(boolean reload, final List targets, final Handler handler) {
        final ArrayList<String> ids = new ArrayList<String>();
        for (Object o : targets) {
            KTChatTarget target = (KTChatTarget) o;
            // Picks user targets that need a profile, never groups: all of them on reload,
            // otherwise only those without a nickname.
            if (target instanceof KTChatUser && (reload || TextUtils.isEmpty(target.nickname))) {
                ids.add(target.getId());
            }
        }
        if (ids.isEmpty()) {
            // With nothing to fetch, the handler gets the list unchanged at once, and 0 stands for
            // no request.
            handler.sendMessage(handler.obtainMessage(3, targets));
            return 0;
        }
        return AccountApi.getProfilesByIds(null, ids, new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
                if (!success) {
                    handler.sendMessage(handler.obtainMessage(4, error));
                    return;
                }
                // Each returned profile updates every matching target in the caller's list, and
                // also the stored session target, which may be a different object.
                for (JsonParsable item : ((Paginator) result).getItems()) {
                    UserModel user = (UserModel) item;
                    for (Object o : targets) {
                        KTChatTarget target = (KTChatTarget) o;
                        if (target.getId().equals(user.getId())) {
                            target.nickname = user.nickname;
                            target.avatarUrl = user.headUrl;
                        }
                    }
                    // The map is read under the class lock because this callback runs outside it.
                    synchronized (ChatCache.class) {
                        ChatSession session = sessions.get(user.getId());
                        if (session != null) {
                            session.target.nickname = user.nickname;
                            session.target.avatarUrl = user.headUrl;
                        }
                    }
                }
                // Saved before the handler is told, so the new names are already on disk.
                save(AppContext.getContext());
                handler.sendMessage(handler.obtainMessage(3, targets));
            }
        });
    }
}
