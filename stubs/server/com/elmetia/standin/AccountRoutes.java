/*
 * Part of the stand-in for the game's backend server: the accounts. Users live in state "users"
 * (seeded, then added by registration), each with its password hash (the SDK sends
 * PasswordHasher.hash(password)) and, once logged in, a token that later calls carry as
 * "user_token". Answers carry the user as the SDK's UserModel reads it, without the hash.
 * Area data in standin/account.json: a user with a phone number (carol / secret3) and the games
 * the device-account security check shows, each with the colour of the icon the server serves.
 * SMS codes the server "sends" are kept in state "sms" and password-reset mails in state "mails",
 * where a test reads them as the person would; registration mails its activation to
 * ProfileRoutes' outbox.
 */
package com.elmetia.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

public class AccountRoutes {

    /** The server's answer when the name or the password doesn't match. */
    public static final int WRONG_PASSWORD = 150202;
    public static final int EMAIL_TAKEN = 150110;
    public static final int NO_SUCH_USER = 150103;
    /** Device-account security check: the saved account is no longer known. */
    public static final int ACCOUNT_GONE = 150109;
    /** Device-account security check: the wrong game was picked. */
    public static final int WRONG_CHOICE = 150110;
    public static final int WRONG_VERIFY_CODE = 150301;
    public static final int PHONE_TAKEN = 150111;
    public static final int NOT_LOGGED_IN = 150101;

    private static final Random RANDOM = new Random();

    public static void register(StandInServer server) {
        try (InputStream in = AccountRoutes.class.getResourceAsStream("/standin/account.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            JSONObject data = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            JSONArray users = server.state.getJSONArray("users");
            JSONArray more = data.getJSONArray("users");
            for (int i = 0; i < more.length(); i++) {
                users.put(more.getJSONObject(i));
            }
            JSONArray games = data.getJSONArray("games");
            server.state.put("games", games);
            for (int i = 0; i < games.length(); i++) { // each game's icon: a square of its colour
                server.files.put("game-" + games.getJSONObject(i).getString("id") + ".png",
                        icon(games.getJSONObject(i).getString("colour")));
            }
            server.state.put("sms", new JSONArray());
            server.state.put("mails", new JSONArray());
            server.state.put("select_tokens", new JSONObject());
        } catch (Exception e) {
            throw new IllegalStateException("cannot read standin/account.json", e);
        }
        server.route("user/account/register", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                String email = call.param("email");
                if (find(server, "email", email) != null) {
                    return StandInServer.error(EMAIL_TAKEN, "This email is already registered");
                }
                JSONObject user = newUser(server)
                        .put("email", email)
                        .put("password_hash", call.param("password"))
                        .put("email_active", 0);
                ProfileRoutes.mailActivation(server, user);
                return StandInServer.ok(loggedIn(user));
            }
        });
        server.route("user/account/login_by_nickname", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                String name = call.param("username");
                JSONObject user = findByName(server, name, "nickname", "email", "username");
                if (user == null || !user.optString("password_hash").equals(call.param("password"))) {
                    return StandInServer.error(WRONG_PASSWORD, "Wrong username or password");
                }
                user.remove("new_registered");
                return StandInServer.ok(loggedIn(user));
            }
        });
        server.route("user/account/profile", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                JSONObject user = find(server, "user_id", call.param("user_id"));
                if (user == null) {
                    return StandInServer.error(NO_SUCH_USER, "No such user");
                }
                JSONObject profile = visible(user);
                profile.remove("user_token");
                return StandInServer.ok(profile);
            }
        });
        server.route("game/user/modify_profile", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                JSONObject user = caller(server, call);
                if (user == null) {
                    return StandInServer.error(NOT_LOGGED_IN, "Please log in");
                }
                for (String key : new String[]{"city", "email", "gender", "nickname", "birthday"}) {
                    if (call.param(key) != null) {
                        user.put(key, call.param(key));
                    }
                }
                if (call.param("gender") != null) {
                    user.put("gender", Integer.parseInt(call.param("gender")));
                }
                if (call.param("nickname") != null) {
                    user.put("require_nickname", 0);
                }
                byte[] head = call.files.get("headdata");
                if (head != null) {
                    // the picture is kept and handed out at the user's new avatar address
                    String name = "avatar-" + user.getString("user_id") + "-" + UUID.randomUUID() + ".png";
                    server.files.put(name, head);
                    user.put("head_url", server.getFileUrl(name));
                }
                return StandInServer.ok(visible(user));
            }
        });
        server.route("user/account/login_register_by_sns", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                String type = call.param("snstype");
                String snsUserId = call.param("sns_user_id");
                JSONObject user = find(server, "sns_key", type + ":" + snsUserId);
                if (user == null) {
                    user = newUser(server).put("sns_key", type + ":" + snsUserId).put("sns_type", type)
                            .put("sns_list", new JSONObject().put(type, snsUserId));
                } else {
                    user.remove("new_registered");
                }
                return StandInServer.ok(loggedIn(user));
            }
        });
        server.route("user/account/login_by_game", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                String gameUserId = call.param("login_user_id");
                JSONObject user = find(server, "login_user_id", gameUserId);
                if (user == null) {
                    user = newUser(server).put("login_user_id", gameUserId);
                } else {
                    user.remove("new_registered");
                }
                return StandInServer.ok(loggedIn(user));
            }
        });
        server.route("user/account/login_by_platform_game_query", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                JSONObject user = find(server, "platform_login_code", call.param("platform_login_code"));
                if (user == null) {
                    return StandInServer.error(ACCOUNT_GONE, "This account is no longer available");
                }
                // the game the account plays among seven others, in random order
                String played = String.valueOf(server.state.getJSONObject("baseinfo")
                        .getJSONObject("app_info").get("game_id"));
                JSONArray all = server.state.getJSONArray("games");
                List<JSONObject> others = new ArrayList<JSONObject>();
                JSONObject answer = null;
                for (int i = 0; i < all.length(); i++) {
                    JSONObject game = all.getJSONObject(i);
                    game.put("icon_url", server.getFileUrl("game-" + game.getString("id") + ".png"));
                    if (game.getString("id").equals(played)) {
                        answer = game;
                    } else {
                        others.add(game);
                    }
                }
                Collections.shuffle(others, RANDOM);
                List<JSONObject> shown = new ArrayList<JSONObject>(others.subList(0, 7));
                int index = RANDOM.nextInt(8);
                shown.add(index, answer);
                String token = UUID.randomUUID().toString();
                server.state.getJSONObject("select_tokens").put(token,
                        new JSONObject().put("user_id", user.getString("user_id")).put("index", index));
                return StandInServer.ok(new JSONObject().put("select_token", token).put("games", new JSONArray(shown)));
            }
        });
        server.route("user/account/login_by_platform_game_access", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                JSONObject user = find(server, "platform_login_code", call.param("platform_login_code"));
                if (user == null) {
                    return StandInServer.error(ACCOUNT_GONE, "This account is no longer available");
                }
                // the games shown stay valid for another try until the account is let in
                Object check = server.state.getJSONObject("select_tokens").opt(String.valueOf(call.param("select_token")));
                if (!(check instanceof JSONObject)
                        || !((JSONObject) check).getString("user_id").equals(user.getString("user_id"))
                        || !String.valueOf(((JSONObject) check).getInt("index")).equals(call.param("select_index"))) {
                    return StandInServer.error(WRONG_CHOICE, "That is not the game you play");
                }
                server.state.getJSONObject("select_tokens").remove(call.param("select_token"));
                user.remove("new_registered");
                return StandInServer.ok(loggedIn(user));
            }
        });
        server.route("service/sms/verifycode", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                String code = String.valueOf(100000 + RANDOM.nextInt(900000));
                server.state.getJSONArray("sms").put(new JSONObject()
                        .put("phone_regioncode", call.param("phone_regioncode"))
                        .put("phone_number", call.param("phone_number"))
                        .put("action", call.param("action"))
                        .put("code", code));
                return StandInServer.ok(new JSONObject());
            }
        });
        server.route("user/account/register_by_phone", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                if (!smsCodeMatches(server, call, "1")) {
                    return StandInServer.error(WRONG_VERIFY_CODE, "Wrong verification code");
                }
                if (findPhone(server, call) != null) {
                    return StandInServer.error(PHONE_TAKEN, "This phone number is already registered");
                }
                JSONObject user = newUser(server)
                        .put("phone_regioncode", call.param("phone_regioncode"))
                        .put("phone_number", call.param("phone_number"))
                        .put("password_hash", call.param("password"));
                return StandInServer.ok(loggedIn(user));
            }
        });
        server.route("user/account/login_by_phone", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                JSONObject user = findPhone(server, call);
                if (user == null || !user.optString("password_hash").equals(call.param("password"))) {
                    return StandInServer.error(WRONG_PASSWORD, "Wrong phone number or password");
                }
                user.remove("new_registered");
                return StandInServer.ok(loggedIn(user));
            }
        });
        server.route("account/status", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                String name = call.param("user_name");
                JSONObject user = findByName(server, name, "nickname", "username", "email", "phone_number");
                if (user == null) {
                    return StandInServer.error(NO_SUCH_USER, "No such user");
                }
                if (!user.optString("email").isEmpty()) {
                    // the mail with the reset link goes to the account's address
                    server.state.getJSONArray("mails").put(new JSONObject()
                            .put("to", user.getString("email")).put("subject", "Reset your password"));
                    return StandInServer.ok(new JSONObject().put("type", 1).put("value", user.getString("email")));
                }
                if (!user.optString("phone_number").isEmpty()) {
                    return StandInServer.ok(new JSONObject().put("type", 2)
                            .put("value", user.getString("phone_regioncode") + "-" + user.getString("phone_number")));
                }
                return StandInServer.ok(new JSONObject().put("type", 0).put("value", name));
            }
        });
        server.route("user/account/resetpwd_by_sms_verifycode", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                JSONObject user = findPhone(server, call);
                if (user == null) {
                    return StandInServer.error(NO_SUCH_USER, "No such user");
                }
                if (!smsCodeMatches(server, call, "2")) {
                    return StandInServer.error(WRONG_VERIFY_CODE, "Wrong verification code");
                }
                user.put("password_hash", call.param("newpassword"));
                return StandInServer.ok(new JSONObject());
            }
        });
    }

    /** The user whose token the call carries, or null. */
    public static JSONObject caller(StandInServer server, StandInServer.Call call) {
        String token = call.param("user_token");
        return token == null || token.isEmpty() ? null : find(server, "user_token", token);
    }

    /** The user whose value under the first of these keys that matches is name, or null. */
    private static JSONObject findByName(StandInServer server, String name, String... keys) {
        JSONObject user = null;
        for (int i = 0; i < keys.length && user == null; i++) {
            user = find(server, keys[i], name);
        }
        return user;
    }

    public static JSONObject find(StandInServer server, String key, String value) {
        if (value == null) {
            return null;
        }
        JSONArray users = server.state.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (value.equals(user.optString(key, null))) {
                return user;
            }
        }
        return null;
    }

    /** A new account (its owner still to choose a nickname; its username "ID" + its id), added to the users. */
    private static JSONObject newUser(StandInServer server) throws Exception {
        JSONArray users = server.state.getJSONArray("users");
        String id = String.valueOf(1000 + users.length() + 1);
        JSONObject user = new JSONObject()
                .put("user_id", id)
                .put("username", "ID" + id)
                .put("require_nickname", 1)
                .put("new_registered", 1);
        users.put(user);
        return user;
    }

    private static JSONObject findPhone(StandInServer server, StandInServer.Call call) {
        JSONObject user = find(server, "phone_number", call.param("phone_number"));
        return user != null && user.optString("phone_regioncode").equals(call.param("phone_regioncode")) ? user : null;
    }

    /** True when the call carries the last code sent by SMS to its number for this action. */
    /** The last code sent to this phone number, or null. */
    static String sentCode(StandInServer server, String regionCode, String number) throws Exception {
        JSONArray sms = server.state.getJSONArray("sms");
        for (int i = sms.length() - 1; i >= 0; i--) {
            JSONObject sent = sms.getJSONObject(i);
            if (sent.getString("phone_number").equals(number) && sent.getString("phone_regioncode").equals(regionCode)) {
                return sent.getString("code");
            }
        }
        return null;
    }

    private static boolean smsCodeMatches(StandInServer server, StandInServer.Call call, String action) throws Exception {
        JSONArray sms = server.state.getJSONArray("sms");
        for (int i = sms.length() - 1; i >= 0; i--) {
            JSONObject sent = sms.getJSONObject(i);
            if (sent.getString("phone_number").equals(call.param("phone_number"))
                    && sent.getString("phone_regioncode").equals(call.param("phone_regioncode"))
                    && sent.getString("action").equals(action)) {
                return sent.getString("code").equals(call.param("verifycode"));
            }
        }
        return false;
    }

    /** A plain 48 x 48 PNG of the colour "#rrggbb". */
    private static byte[] icon(String colour) throws Exception {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[48 * 48];
        Arrays.fill(pixels, Integer.parseInt(colour.substring(1), 16));
        image.setRGB(0, 0, 48, 48, pixels, 0, 48);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static JSONObject loggedIn(JSONObject user) throws Exception {
        user.put("user_token", UUID.randomUUID().toString());
        if (!user.has("platform_login_code") && !user.has("login_user_id")) {
            // the code a device keeps to offer this account again (its security check)
            user.put("platform_login_code", UUID.randomUUID().toString());
        }
        return visible(user);
    }

    /** The user as the SDK reads it: everything but the password hash. */
    private static JSONObject visible(JSONObject user) throws Exception {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password_hash");
        copy.put("password", user.has("password_hash") ? 1 : 0);
        return copy;
    }
}
