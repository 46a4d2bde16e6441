/*
 * Builds and sends the account server calls: login and registration by phone, email, nickname,
 * game user, platform code or SNS id, plus profile reads and edits, password resets, SMS codes and
 * account binding. Each sending method follows one path. ApiUrls.buildUrl turns a relative path
 * into the URL, and NetRequests.createRequest wraps it together with the caller's adapter.
 * addParam then adds the fields, setResponseModel names the model the response maps to, and
 * NetRequests.send dispatches the request, whose int result is returned unchanged. The class holds
 * no state, and each password argument goes through PasswordHasher.hash before it is added.
 */
package com.elmetia.account.api;

import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.PasswordHasher;
import com.elmetia.core.ApiUrls;
import com.elmetia.login.LoginManager;
import com.elmetia.model.EmptyModel;
import com.elmetia.model.GameList;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.Paginator;
import com.elmetia.model.TextContent;
import com.elmetia.model.Topic;
import com.elmetia.model.UserModel;
import com.elmetia.net.NetRequests;

import java.util.ArrayList;

/**
 * Static-only helper: each method creates a fresh request and hands the caller's
 * KTNetRequestAdapter to createRequest, so nothing carries over between calls.
 */
public class AccountApi {

    /**
     * Passes false as createRequest's flag, as the read and login calls do; rename, profile edit,
     * password reset and the bind calls pass true. No setMethod call, so the request keeps the
     * method createRequest gives it.
     */
    public static int getPrivacyPolicy(KTNetRequestAdapter adapter) {
        String path = ApiUrls.buildUrl("user/account/privacypolicy");
        KTNetRequest request = NetRequests.createRequest(path, false, adapter);
        request.setResponseModel(TextContent.class);
        return NetRequests.send(request);
    }

    public static int renameUser(UserModel newUser, KTNetRequestAdapter adapter) {
        String path = ApiUrls.buildUrl("account/rename");
        KTNetRequest request = NetRequests.createRequest(path, true, adapter);
        request.addParam("newusername", (Object) newUser.newUsername);
        // Method code 1, the same value every later call that sets a method uses; calls such as
        // getProfile and getFavoriteTopics leave it unset.
        request.setMethod(1);
        request.setResponseModel(UserModel.class);
        return NetRequests.send(request);
    }

    /**
     * Sends a partial update: only fields that carry a value are added, so callers fill just what
     * changed on the UserModel.
     */
    public static int modifyProfile(UserModel user, byte[] headData, KTNetRequestAdapter adapter) {
        String path = ApiUrls.buildUrl("game/user/modify_profile");
        KTNetRequest request = NetRequests.createRequest(path, true, adapter);
        // TextUtils.isEmpty treats null and "" alike, so either one omits the key rather than
        // sending an empty value.
        if (!TextUtils.isEmpty(user.city)) {
            request.addParam("city", (Object) user.city);
        }
        if (!TextUtils.isEmpty(user.email)) {
            request.addParam("email", (Object) user.email);
        }
        // Only 1 and 2 are sent; 0 or any other value leaves out the gender key entirely.
        if (user.gender >= 1 && user.gender <= 2) {
            request.addParam("gender", Integer.valueOf(user.gender));
        }
        if (!TextUtils.isEmpty(user.nickname)) {
            request.addParam("nickname", (Object) user.nickname);
        }
        if (!TextUtils.isEmpty(user.birthday)) {
            request.addParam("birthday", (Object) user.birthday);
        }
        // Raw image bytes are added as a byte[] param, and a null array omits the key.
        if (headData != null) {
            request.addParam("headdata", headData);
        }
        request.setMethod(1);
        request.setResponseModel(UserModel.class);
        return NetRequests.send(request);
    }

    /**
     * The only methods here taking RequestOptions are this one and getProfilesByIds, which use the
     * four-argument createRequest; the URL equals the one getProfilePath returns.
     */
    public static int getProfile(NetRequests.RequestOptions options, String userId,
                                 KTNetRequestAdapter adapter) {
        String path = ApiUrls.buildUrl("user/account/profile");
        KTNetRequest request = NetRequests.createRequest(path, false, options, adapter);
        request.addParam("user_id", (Object) userId);
        request.setResponseModel(UserModel.class);
        return NetRequests.send(request);
    }

    public static int getProfilesByIds(NetRequests.RequestOptions options,
                                       ArrayList<String> userIds, KTNetRequestAdapter adapter) {
        String path = ApiUrls.buildUrl("user/profile/by_ids");
        KTNetRequest request = NetRequests.createRequest(path, false, options, adapter);
        // Builds the single "ids" string from the list; a null list leaves the buffer empty, so
        // "ids" is sent as an empty string.
        StringBuffer buffer = new StringBuffer();
        if (userIds != null) {
            int lastIndex = userIds.size();
            for (String userId : userIds) {
                buffer.append(userId);
                if (lastIndex - 1 >= 0) {
                    buffer.append(',');
                }
            }
        }
        request.addParam("ids", (Object) buffer.toString());
        request.setMethod(1);
        // Reply is read through a Paginator keyed "users" over UserModel, the same shape
        // getFavoriteTopics and getLikers use with their own keys and item classes.
        request.setResponseModel(new Paginator("users", UserModel.class));
        return NetRequests.send(request);
    }

    /**
     * Cursor and count are passed through as ints with no range check; paging rules are left to
     * the server.
     */
    public static int getFavoriteTopics(String userId, int cursor, int count,
                                        KTNetRequestAdapter adapter) {
        String path = ApiUrls.buildUrl("user/topicfavorite/list");
        KTNetRequest request = NetRequests.createRequest(path, false, adapter);
        request.addParam("user_id", (Object) userId);
        request.addParam("cursor", Integer.valueOf(cursor));
        request.addParam("count", Integer.valueOf(count));
        request.setResponseModel(new Paginator("topics", Topic.class));
        return NetRequests.send(request);
    }

    /**
     * Reads user_token by dereferencing LoginManager.getLoginUser() directly, so a login user must
     * be present before this is called; game_id comes from the static KTBaseInfo.gameId. No
     * response model is set.
     */
    public static int sendActivationEmail(String email, KTNetRequestAdapter adapter) {
        String path = ApiUrls.buildUrl("user/email/send/activition");
        KTNetRequest request = NetRequests.createRequest(path, false, adapter);
        request.addParam("user_token", (Object) LoginManager.getLoginUser().userToken);
        request.addParam("game_id", Integer.valueOf(KTBaseInfo.gameId));
        request.addParam("email", (Object) email);
        request.setMethod(1);
        return NetRequests.send(request);
    }

    public static int getLikers(String userId, String contentId, int cursor, int count,
                                KTNetRequestAdapter adapter) {
        // The only call here that passes a second argument to buildUrl; contentId is sent under
        // the key "time".
        String path = ApiUrls.buildUrl("user/liker/list", 3);
        KTNetRequest request = NetRequests.createRequest(path, false, adapter);
        request.addParam("user_id", (Object) userId);
        request.addParam("time", (Object) contentId);
        request.addParam("cursor", Integer.valueOf(cursor));
        request.addParam("count", Integer.valueOf(count));
        request.setResponseModel(new Paginator("likers", UserModel.class));
        return NetRequests.send(request);
    }

    /**
     * Action is forwarded as given; the response maps to EmptyModel, so only success or failure
     * matters to the caller.
     */
    public static int sendSmsVerifyCode(String phoneZone, String phoneNum, int action,
                                        KTNetRequestAdapter adapter) {
        String path = ApiUrls.buildUrl("service/sms/verifycode");
        KTNetRequest request = NetRequests.createRequest(path, false, adapter);
        request.addParam("phone_regioncode", (Object) phoneZone);
        request.addParam("phone_number", (Object) phoneNum);
        request.addParam("action", Integer.valueOf(action));
        request.setMethod(1);
        request.setResponseModel(EmptyModel.class);
        return NetRequests.send(request);
    }

    public static int resetPassword(String oldPass, String newPass, KTNetRequestAdapter adapter) {
        String path = ApiUrls.buildUrl("user/account/resetpwd");
        KTNetRequest request = NetRequests.createRequest(path, true, adapter);
        // Both the current and the new password are hashed, under the keys "password" and
        // "newpassword".
        request.addParam("password", (Object) PasswordHasher.hash(oldPass));
        request.addParam("newpassword", (Object) PasswordHasher.hash(newPass));
        request.setMethod(1);
        request.setResponseModel(EmptyModel.class);
        return NetRequests.send(request);
    }

    public static int loginByPhone(String phoneZone, String phoneNum, String pass,
                                   KTNetRequestAdapter adapter) {
        String path = ApiUrls.buildUrl("user/account/login_by_phone");
        KTNetRequest request = NetRequests.createRequest(path, false, adapter);
        request.addParam("phone_regioncode", (Object) phoneZone);
        request.addParam("phone_number", (Object) phoneNum);
        request.addParam("password", (Object) PasswordHasher.hash(pass));
        request.setMethod(1);
        request.setResponseModel(UserModel.class);
        return NetRequests.send(request);
    }

    /**
     * Shares the account_name and account_prefix keys with checkBindAccount and adds the hashed
     * password and verifycode; neither sets a response model.
     */
    public static int bindAccount(String accountName, String accountPrefix, String password,
                                  String verifyCode, KTNetRequestAdapter adapter) {
        String path = ApiUrls.buildUrl("account/bind");
        KTNetRequest request = NetRequests.createRequest(path, true, adapter);
        request.addParam("account_name", (Object) accountName);
        request.addParam("account_prefix", (Object) accountPrefix);
        request.addParam("password", (Object) PasswordHasher.hash(password));
        request.addParam("verifycode", (Object) verifyCode);
        request.setMethod(1);
        return NetRequests.send(request);
    }

    /**
     * Returns the same URL getProfile requests, without creating or sending anything.
     */
    public static String getProfilePath() {
        return ApiUrls.buildUrl("user/account/profile");
    }

    public static int loginByGameUser(String loginUserId, KTNetRequestAdapter adapter) {
        String path = ApiUrls.buildUrl("user/account/login_by_game");
        KTNetRequest request = NetRequests.createRequest(path, false, adapter);
        request.addParam("login_user_id", (Object) loginUserId);
        request.setMethod(1);
        request.setResponseModel(UserModel.class);
        return NetRequests.send(request);
    }

    /**
     * Uses the same platform_login_code key as queryPlatformGameLogin, whose reply maps to
     * GameList; the chosen entry goes out as select_token and select_index.
     */
    public static int loginByPlatformGameAccess(String platformLoginCode, String selectToken,
                                                int index, KTNetRequestAdapter adapter) {
        String path = ApiUrls.buildUrl("user/account/login_by_platform_game_access");
        KTNetRequest request = NetRequests.createRequest(path, false, adapter);
        request.addParam("platform_login_code", (Object) platformLoginCode);
        request.addParam("select_token", (Object) selectToken);
        request.addParam("select_index", Integer.valueOf(index));
        request.setMethod(1);
        request.setResponseModel(UserModel.class);
        return NetRequests.send(request);
    }

    public static int checkBindAccount(String accountName, String accountPrefix,
                                       KTNetRequestAdapter adapter) {
        String path = ApiUrls.buildUrl("account/bind_check");
        KTNetRequest request = NetRequests.createRequest(path, true, adapter);
        request.addParam("account_name", (Object) accountName);
        request.addParam("account_prefix", (Object) accountPrefix);
        request.setMethod(1);
        return NetRequests.send(request);
    }

    /**
     * Same phone_regioncode and phone_number keys as loginByPhone and resetPasswordBySms, plus the
     * SMS verifycode.
     */
    public static int registerByPhone(String phoneZone, String phoneNum, String password,
                                      String verifyCode, KTNetRequestAdapter adapter) {
        String path = ApiUrls.buildUrl("user/account/register_by_phone");
        KTNetRequest request = NetRequests.createRequest(path, false, adapter);
        request.addParam("phone_regioncode", (Object) phoneZone);
        request.addParam("phone_number", (Object) phoneNum);
        request.addParam("password", (Object) PasswordHasher.hash(password));
        request.addParam("verifycode", (Object) verifyCode);
        request.setMethod(1);
        request.setResponseModel(UserModel.class);
        return NetRequests.send(request);
    }

    /**
     * Sends only user_name and sets no response model.
     */
    public static int getAccountStatus(String userName, KTNetRequestAdapter adapter) {
        String path = ApiUrls.buildUrl("account/status");
        KTNetRequest request = NetRequests.createRequest(path, false, adapter);
        request.addParam("user_name", (Object) userName);
        request.setMethod(1);
        return NetRequests.send(request);
    }

    public static int registerByEmail(String email, String password, KTNetRequestAdapter adapter) {
        String path = ApiUrls.buildUrl("user/account/register");
        KTNetRequest request = NetRequests.createRequest(path, false, adapter);
        request.addParam("password", (Object) PasswordHasher.hash(password));
        request.addParam("email", (Object) email);
        // "active" is always sent as 1; callers cannot change it.
        request.addParam("active", Integer.valueOf(1));
        request.setMethod(1);
        request.setResponseModel(UserModel.class);
        return NetRequests.send(request);
    }

    public static int resetPasswordBySms(String phoneZone, String phoneNum, String password,
                                         String verifyCode,
                                         KTNetRequestAdapter adapter) {
        String path = ApiUrls.buildUrl("user/account/resetpwd_by_sms_verifycode");
        KTNetRequest request = NetRequests.createRequest(path, false, adapter);
        request.addParam("phone_regioncode", (Object) phoneZone);
        request.addParam("phone_number", (Object) phoneNum);
        // No old password here: the SMS verifycode goes with the hashed new password under
        // "newpassword".
        request.addParam("newpassword", (Object) PasswordHasher.hash(password));
        request.addParam("verifycode", (Object) verifyCode);
        request.setMethod(1);
        request.setResponseModel(EmptyModel.class);
        return NetRequests.send(request);
    }

    public static int queryPlatformGameLogin(String authCode, KTNetRequestAdapter adapter) {
        String path = ApiUrls.buildUrl("user/account/login_by_platform_game_query");
        KTNetRequest request = NetRequests.createRequest(path, false, adapter);
        request.addParam("platform_login_code", (Object) authCode);
        request.setMethod(1);
        request.setResponseModel(GameList.class);
        return NetRequests.send(request);
    }

    public static int loginByNickname(String nickname, String password,
                                      KTNetRequestAdapter adapter) {
        String path = ApiUrls.buildUrl("user/account/login_by_nickname");
        KTNetRequest request = NetRequests.createRequest(path, false, adapter);
        request.addParam("password", (Object) PasswordHasher.hash(password));
        // The nickname goes out under the key "username".
        request.addParam("username", (Object) nickname);
        request.setMethod(1);
        request.setResponseModel(UserModel.class);
        return NetRequests.send(request);
    }

    public static int loginRegisterBySns(String snsType, String snsUserId,
                                         KTNetRequestAdapter adapter) {
        // One request for both paths named in the URL, keyed by snstype and sns_user_id; no
        // password is sent.
        String path = ApiUrls.buildUrl("user/account/login_register_by_sns");
        KTNetRequest request = NetRequests.createRequest(path, false, adapter);
        request.addParam("snstype", (Object) snsType);
        request.addParam("sns_user_id", (Object) snsUserId);
        request.setMethod(1);
        request.setResponseModel(UserModel.class);
        return NetRequests.send(request);
    }
}
