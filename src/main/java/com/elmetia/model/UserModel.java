/*
 * Holds a user's account profile, counters and linked social accounts, filled from server JSON by
 * fromJSON and written back by toJson. mergeFrom and updateFrom fold another instance into this
 * one field by field, and the merging flag decides whether empty or zero values may overwrite
 * existing ones. For the logged-in user, getAvatar loads a thumbnail into memory on demand and
 * announces it with a kt.avatar.changed notification. copy and clone return shallow copies.
 */
package com.elmetia.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.ImageLoadListener;
import com.elmetia.core.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTUser;
import com.elmetia.tools.Tools;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UserModel implements Identifiable, JsonParsable, Cloneable {

    public String         gameUserId;
    public String         userId;
    public String         userToken;
    public String         username;
    /**
     * Read as a flag: hasPassword treats any value above 0 as having a password.
     */
    public int            password;

    public int            requireUsername;
    /**
     * 1 means the email is verified and -1 means no email is bound; fromJSON and mergeFrom derive
     * emailVerified and emailBound from it.
     */
    public int            emailActive;
    public boolean        emailVerified;
    public boolean        emailBound;
    public String         newUsername;
    public String         nickname;
    public String         birthday;
    public String         email;
    public int            gender     = 0;
    public String         headUrl;
    public boolean        requireNickname;
    public String         city;
    public String         phoneNumber;
    public String         phoneRegionCode;

    public boolean        newRegistered;

    public String         platformLoginCode;

    public boolean        chatActive;

    /**
     * 视频待审核数目
     */
    public int            videoWaitingCount;

    public int            replyCount;
    public int            topicCount;

    public int            topicFollowCount;
    public int            beLikedCount;
    public int            favoriteCount;

    public int            friendCount;

    /**
     * In a friend list: the listed user is the current user's friend.
     */
    public boolean        isFriend;

    /**
     * lastLikeDate holds seconds as received; lastLikeMillis is the same moment in milliseconds.
     */
    public long           lastLikeDate;
    public long           lastLikeMillis;
    public ActivityTarget likeContent;

    public int            role;

    public boolean official;

    public String         snsType    = null;
    /**
     * Maps a social platform name to its value from sns_list. Only non-empty values are kept, and
     * snsCount equals its size after fromJSON.
     */
    public Hashtable<String, String> snsList = new Hashtable<String, String>();
    public int            snsCount;

    /**
     * True only during a mergeFrom call asked to merge; chooseInt and chooseString read it.
     */
    public boolean        merging;

    private Bitmap        avatar;
    /**
     * Prevents a second thumbnail load from starting while one is in flight.
     */
    private boolean       avatarLoading;

    public static final UserModel create(JSONObject json) {
        UserModel user = new UserModel();
        user.fromJSON(json, null);
        return user;
    }

    /**
     * likeContent starts as a new ActivityTarget, so it is non-null even when the JSON has no
     * like_content object.
     */
    public UserModel() {
        likeContent = new ActivityTarget();
    }

    /**
     * Runs only when no load is pending and headUrl is set. The thumbnail is requested square, at
     * ImageConfig.avatarSize per side. The flag is reset even when the bitmap is null, so a later
     * getAvatar call tries again.
     */
    private synchronized void loadAvatar() {
        if (avatarLoading == false && !TextUtils.isEmpty(headUrl)) {
            avatarLoading = true;

            BitmapCacheManager.getThumbnailCache().load(Tools.getThumbnailUrl(headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize), new ImageLoadListener() {

                @Override
                public void onLoadStarted(String url) {

                }

                @Override
                public void onLoadFinished(String url, Bitmap bitmap) {
                    if (bitmap != null) {
                        avatar = bitmap;

                        Notification notification = new Notification("kt.avatar.changed");
                        notification.obj = bitmap;

                        NotificationCenter.post(notification);
                    }
                    avatarLoading = false;
                }
            });
        }
    }

    /**
     * Writes fields under the same keys fromJSON reads, with these differences: friendCount goes
     * to a top-level count key rather than friends.count, and official, newRegistered, isFriend
     * and likeContent are not written. A JSONException is logged, and the partly filled object is
     * still returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("user_token", userToken);
            json.put("user_id", userId);
            json.put("nickname", nickname);
            json.put("require_username", requireUsername);
            json.put("email_active", emailActive);
            json.put("newusername", newUsername);
            json.put("birthday", birthday);
            json.put("username", username);
            json.put("gender", gender);
            json.put("email", email);
            json.put("head_url", headUrl);
            json.put("city", city);
            json.put("reply_count", replyCount);
            json.put("topic_count", topicCount);
            json.put("topic_follow_count", topicFollowCount);
            json.put("be_liked_count", beLikedCount);
            json.put("favorite_count", favoriteCount);
            json.put("password", password);

            // 以秒为单位写回
            json.put("last_like_date", (int) (lastLikeMillis / 1000));

            json.put("login_user_id", gameUserId);
            json.put("count", friendCount);
            json.put("require_nickname", requireNickname ? 1 : 0);
            json.put("phone_number", phoneNumber);
            json.put("phone_regioncode", phoneRegionCode);
            json.put("platform_login_code", platformLoginCode);
            json.put("chat_active", chatActive ? 1 : 0);
            json.put("video_waiting_count", videoWaitingCount);


            // snslist
            JSONObject snsListJson = new JSONObject();
            Enumeration<String> keys = snsList.keys();
            while (keys.hasMoreElements()) {
                String k = keys.nextElement();
                String v = snsList.get(k);
                snsListJson.put(k, v);
            }
            json.put("sns_list", snsListJson);
            json.put("sns_type", snsType);
            json.put("role", role);
        } catch (JSONException e) {
            KTLog.error("UserModel", "toJson failed", e);
        }
        return json;
    }

    /**
     * Returns src when merging or when src is positive, and otherwise keeps dst. For example, src
     * 0 and dst 5 give 5 in an update but 0 in a merge.
     */
    private synchronized int chooseInt(int src, int dst) {
        return (merging || src > 0) ? src : dst;
    }

    /**
     * Same rule for strings: outside a merge, a null or empty src keeps dst.
     */
    private String chooseString(String src, String dst) {
        return (merging || !TextUtils.isEmpty(src)) ? src : dst;
    }

    /**
     * An update: the strings and ints chosen through chooseString and chooseInt replace this
     * profile's values only when user's values are non-empty or positive.
     */
    public synchronized void updateFrom(UserModel user) {
        mergeFrom(user, false);
    }

    /**
     * The merging flag is set for the whole copy and cleared at the end, also when user is null.
     * With merging true, user's values replace these even when they are empty or zero.
     */
    public synchronized void mergeFrom(UserModel user, boolean merging) {
        this.merging = merging;
        if (user != null) {
            /* 当前信息没有头像地址，或新的信息有头像地址时，更新 */
            if ((TextUtils.isEmpty(headUrl)) || (!TextUtils.isEmpty(user.headUrl))) {
                headUrl = chooseString(user.headUrl, headUrl);
            }
            nickname = chooseString(user.nickname, nickname);
            emailActive = chooseInt(user.emailActive, emailActive);
            // The derived flags are recomputed from the chosen emailActive; e.g. 0 gives not
            // verified but bound.
            emailVerified = (emailActive == 1);
            emailBound = (emailActive != -1);
            birthday = chooseString(user.birthday, birthday);
            beLikedCount = chooseInt(user.beLikedCount, beLikedCount);
            favoriteCount = chooseInt(user.favoriteCount, favoriteCount);
            topicCount = chooseInt(user.topicCount, topicCount);
            city = chooseString(user.city, city);
            replyCount = chooseInt(user.replyCount, replyCount);
            email = chooseString(user.email, email);
            newUsername = chooseString(user.newUsername, newUsername);
            friendCount = chooseInt(user.friendCount, friendCount);
            gender = chooseInt(user.gender, gender);
            password = chooseInt(user.password, password);
            snsCount = chooseInt(user.snsCount, snsCount);
            username = chooseString(user.username, username);
            topicFollowCount = chooseInt(user.topicFollowCount, topicFollowCount);
            userId = chooseString(user.userId, userId);

            // These booleans are copied as they are, so a false in user always overwrites a true
            // here.
            requireNickname = user.requireNickname;
            newRegistered = user.newRegistered;
            chatActive = user.chatActive;
            platformLoginCode = chooseString(user.platformLoginCode, platformLoginCode);
            videoWaitingCount = chooseInt(user.videoWaitingCount, videoWaitingCount);
        }
        this.merging = false;
    }

    /**
     * Returns a new list of the linked platform names, in the unspecified order of the Hashtable's
     * key set.
     */
    public ArrayList<String> getSnsTypes() {
        Set<String> keys = snsList.keySet();
        ArrayList<String> snsTypes = new ArrayList<String>();
        if (keys != null) {
            for (Object key : keys) {
                snsTypes.add((String)key);
            }
        }
        return snsTypes;
    }

    /**
     * Object.clone copies field values only, so the copy shares snsList, likeContent and the
     * cached avatar bitmap with this instance.
     */
    public UserModel copy() {
        UserModel copy = null;
        try {
            copy = (UserModel) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Copies only the profile fields KTUser takes; tokens, counters and social links are left out.
     */
    public KTUser toUser() {
        KTUser user = new KTUser();
        user.setCity(city);
        user.setGender(gender);
        user.setHeaderUrl(headUrl);
        user.setNickname(nickname);
        user.setBirthday(birthday);
        user.setUserId(userId);
        user.setGameUserId(gameUserId);
        user.setNeedPresentNickname(requireNickname);
        return user;
    }

    /**
     * False when nobody is logged in; otherwise compares the login user's userId with this one
     * using equals.
     */
    public boolean isCurrentUser() {
        boolean isBy = false;
        if(LoginManager.isLoggedIn()){
            isBy = LoginManager.getLoginUser().userId.equals(userId);
        }
        return isBy;
    }

    /**
     * Only the logged-in user's avatar is cached, and other users always get null. The first call
     * starts a load and returns null; later calls return the bitmap once it has arrived.
     */
    public Bitmap getAvatar() {
        Bitmap bmp = null;
        if (isCurrentUser()) {
            if (avatar != null) {
                bmp = avatar;
            } else {
                loadAvatar();
            }
        }
        return bmp;
    }

    @Override
    public void fromJSON(JSONObject json, String key) {
        if (json == null) {
            return;
        }

        userId = json.optString("user_id");
        official = json.optInt("official") > 0;
        role = json.optInt("role");

        requireUsername = json.optInt("require_username");

        emailActive = json.optInt("email_active");
        emailVerified = (emailActive == 1);
        emailBound = (emailActive != -1);

        nickname = json.optString("nickname");
        // Surrounding whitespace is trimmed from nickname and birthday; empty values stay empty.
        if (TextUtils.isEmpty(nickname) == false) {
            nickname = nickname.trim();
        }

        birthday = json.optString("birthday");
        if (TextUtils.isEmpty(birthday) == false) {
            birthday = birthday.trim();
        }

        username = json.optString("username");

        int _gender = json.optInt("gender");
        // Values of 3 or more fall back to 0: 5 becomes 0, while 2 stays 2 and a negative value
        // passes through.
        gender = (_gender < 3) ? _gender : 0;

        email = json.optString("email");
        newUsername = json.optString("newusername");
        headUrl = json.optString("head_url");

        requireNickname = (json.optInt("require_nickname") > 0) ? true : false;

        city = json.optString("city");
        replyCount = json.optInt("reply_count");
        topicCount = json.optInt("topic_count");

        topicFollowCount = json.optInt("topic_follow_count");
        beLikedCount = json.optInt("be_liked_count");
        favoriteCount = json.optInt("favorite_count");

        // For example, a last_like_date of 1500000000 gives 1500000000000, which toJson divides
        // back to seconds.
        lastLikeDate = json.optLong("last_like_date");
        // 毫秒
        lastLikeMillis = lastLikeDate * 1000;

        userToken = json.optString("user_token");
        password = json.optInt("password");
        gameUserId = json.optString("login_user_id");
        phoneNumber = json.optString("phone_number");
        phoneRegionCode = json.optString("phone_regioncode");

        newRegistered = (json.optInt("new_registered") > 0) ? true : false;
        platformLoginCode = json.optString("platform_login_code");
        chatActive = (json.optInt("chat_active") > 0) ? true : false;

        videoWaitingCount = json.optInt("video_waiting_count");
        isFriend = json.optInt("is_friend") > 0;

        // A "friends" value that is present but not a JSON object is ignored.
        JSONObject friends = json.optJSONObject("friends");
        // Without a friends object, friendCount keeps its previous value instead of resetting to
        // 0.
        if (friends != null) {
            friendCount = friends.optInt("count");
        }

        // snslist json
        snsList.clear();
        // The field is set before the loop, and the loop's local snsType shadows it, so the field
        // keeps the sns_type value.
        snsType = json.optString("sns_type");
        JSONObject snslistJson = json.optJSONObject("sns_list");
        String snslistValue = null;
        if (snslistJson != null && snslistJson.length() > 0) {
            Iterator<String> snsKeys = snslistJson.keys();
            while (snsKeys.hasNext()) {
                String snsType = snsKeys.next();
                snslistValue = snslistJson.optString(snsType);
                // Platforms with an empty value are dropped and do not count toward snsCount.
                if (!TextUtils.isEmpty(snslistValue)) {
                    snsList.put(snsType, snslistValue);
                }
            }
        }

        snsCount = snsList.size();

        // likeContent is replaced only when like_content is an object; otherwise the earlier
        // target stays.
        JSONObject likeContentObject = json.optJSONObject("like_content");
        if (likeContentObject != null) {
            likeContent = ActivityTarget.create(likeContentObject);
        }
    }

    public void clearAvatar() {
        avatar = null;
    }

    @Override
    public String getId() {
        return userId;
    }

    public boolean hasPassword() {
        return password > 0;
    }

    /**
     * The login methods this account has not set up yet ("email", "phone"): what the logout
     * warning asks the user to complete.
     */
    public ArrayList<String> getUnboundClients() {
        ArrayList<String> clients = new ArrayList<String>();
        // Listed when the address is empty or emailActive is -1, so an address that is not bound
        // still counts as missing.
        if (TextUtils.isEmpty(email) || !emailBound) {
            clients.add("email");
        }
        if (TextUtils.isEmpty(phoneNumber)) {
            clients.add("phone");
        }
        return clients;
    }

    @Override
    public String toString() {
        // Renders the same object as toJson, userToken and password included.
        return toJson().toString();
    }
}
