/*
 * Drives KTAccountManager the way a game would, against a StandInServer. A silent game-user login
 * maps "player-7" to a server account that is not saved to preferences. The test then sets a
 * nickname, uploads an avatar and gender, and logs out, checking each change in the server's
 * stored player record. Finally a password login is restored from storage after the in-memory user
 * is cleared. Results come back through callbacks, so each step nulls result[0], makes its call
 * and idles until the callback writes it.
 */
package com.elmetia.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.elmetia.example.ExampleStart;
import com.elmetia.login.LoginManager;
import com.elmetia.standin.AccountRoutes;
import com.elmetia.standin.StandInServer;
import com.lanvotec.util.PreferenceHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The game's own calls on the player's account, from the example game's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KTAccountManagerTest {

    @Test
    public void theGameLogsItsUserInSilentlyChangesTheProfileAndLogsOut() throws Exception {
        // Logging out before the start clears any user an earlier test left.
        KTAccountManager.logout();
        StandInServer server = new StandInServer().start();
        try {
            ExampleStart.launch(server);
            final List<String> heard = new ArrayList<String>();
            // The listener records "in <nickname>" or "out". The end of the test reads the last
            // entry and looks for a login entry.
            KTAccountManager.setOnLoginStatusChangedListener(new KTAccountManager.OnLoginStatusChangedListener() {
                @Override
                public void onLoginStatusChanged(boolean loggedIn, KTUser user) {
                    heard.add(loggedIn ? "in " + user.getNickname() : "out");
                }
            });
            final Object[] result = new Object[3];
            KTAccountManager.loginGameUser("player-7", true, new KTAccountManager.KTGameUserLoginListener() {
                @Override
                public void onLoginResult(boolean success, String gameUserId, KTUser user, KTError error) {
                    result[0] = success;
                    result[1] = gameUserId;
                }
            });
            waitFor(result);
            assertEquals(true, result[0]);
            assertEquals("player-7", result[1]);
            // Later checks read this same JSONObject, so the test relies on server changes showing
            // in it without looking the record up again.
            JSONObject player = AccountRoutes.find(server, "login_user_id", "player-7");
            assertEquals(player.getString("user_id"), LoginManager.getLoginUser().userId);
            // a game user is not kept for the next session
            assertNull(PreferenceHelper.getPreferences(RuntimeEnvironment.getApplication()).getString("kt_login_user", null));

            result[0] = null;
            KTAccountManager.setNickname("Gina", new KTAccountManager.OnSetNicknameListener() {
                @Override
                public void onSetNicknameResult(boolean success, String nickname, KTUser user, KTError error) {
                    result[0] = success;
                }
            });
            waitFor(result);
            // Only the nickname stored on the server is checked here, not the success flag.
            assertEquals("Gina", player.getString("nickname"));

            File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
            // A 64x64 red PNG in the cache directory gives updateProfile a real file to upload.
            Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            FileOutputStream out = new FileOutputStream(photo);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            result[0] = null;
            // The first argument is null and the gender is 2. Afterwards the server record must
            // hold gender 2 and a new head_url.
            KTAccountManager.updateProfile(null, photo.getPath(), 2, new KTAccountManager.OnUpdateProfileListener() {
                @Override
                public void onUpdateProfileResult(boolean success, KTUser user, KTError error) {
                    result[0] = success;
                }
            });
            waitFor(result);
            assertEquals(true, result[0]);
            assertEquals(2, player.getInt("gender"));
            String avatar = player.getString("head_url");
            // The key in server.files is whatever follows "/files/" in head_url. The 7 is the
            // length of that marker.
            assertNotNull(server.files.get(avatar.substring(avatar.indexOf("/files/") + 7)));

            KTAccountManager.logout();
            // One idle round lets the listener hear the logout before the asserts run.
            ExampleStart.idle();
            assertFalse(KTAccountManager.isLoggedIn());
            assertEquals("out", heard.get(heard.size() - 1));
            // The exact string "in " means the login was reported with an empty nickname, heard
            // before the nickname change.
            assertTrue(heard.contains("in "));

            // a player who logged in with a password is back in the next session
            LoginManager.loginWithUsername("bob", "secret2", null);
            // The password login is waited on for up to 300 rounds.
            for (int i = 0; i < 300 && !KTAccountManager.isLoggedIn(); i++) {
                ExampleStart.idle();
            }
            // Clearing the in-memory user leaves restoreLoginState only stored data to rebuild the
            // user from.
            LoginManager.setLoginUser(null, false);
            KTAccountManager.restoreLoginState(RuntimeEnvironment.getApplication());
            assertEquals("bob", KTAccountManager.getCurrentUser().getNickname());
        } finally {
            // Removing the listener and logging out here stops later tests from hearing this
            // listener or starting logged in.
            KTAccountManager.setOnLoginStatusChangedListener(null);
            KTAccountManager.logout();
            server.stop();
        }
    }

    private static void waitFor(Object[] result) {
        for (int i = 0; i < 300 && result[0] == null; i++) {
            ExampleStart.idle();
        }
    }
}
