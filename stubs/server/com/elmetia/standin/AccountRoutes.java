/*
 * Part of the stand-in for the game's backend server: the accounts. Users live in state "users"
 * (seeded, then added by registration), each with its password hash (the SDK sends
 * PasswordHasher.hash(password)) and, once logged in, a token that later calls carry as
 * "user_token". Answers carry the user as the SDK's UserModel reads it, without the hash.
 */
package com.elmetia.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

public class AccountRoutes {

    /** The server's answer when the name or the password doesn't match. */
    public static final int WRONG_PASSWORD = 150202;
    public static final int EMAIL_TAKEN = 150110;
    public static final int NO_SUCH_USER = 150103;

    public static void register(StandInServer server) {
        server.route("user/account/register", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                String email = call.param("email");
                if (find(server, "email", email) != null) {
                    return StandInServer.error(EMAIL_TAKEN, "This email is already registered");
                }
                JSONArray users = server.state.getJSONArray("users");
                JSONObject user = new JSONObject()
                        .put("user_id", String.valueOf(1000 + users.length() + 1))
                        .put("email", email)
                        .put("password_hash", call.param("password"))
                        .put("email_active", 0)
                        .put("require_nickname", 1)
                        .put("new_registered", 1);
                users.put(user);
                return StandInServer.ok(loggedIn(user));
            }
        });
        server.route("user/account/login_by_nickname", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                String name = call.param("username");
                JSONObject user = find(server, "nickname", name);
                if (user == null) {
                    user = find(server, "email", name);
                }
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
    }

    /** The user whose token the call carries, or null. */
    public static JSONObject caller(StandInServer server, StandInServer.Call call) {
        String token = call.param("user_token");
        return token == null || token.isEmpty() ? null : find(server, "user_token", token);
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

    private static JSONObject loggedIn(JSONObject user) throws Exception {
        user.put("user_token", UUID.randomUUID().toString());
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
