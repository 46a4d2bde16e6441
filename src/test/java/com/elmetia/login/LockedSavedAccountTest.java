/*
 * Checks that a saved account, locked by two consumed verifications, is hidden but not deleted
 * when another account logs in. The test empties the device's saved accounts, logs two users in so
 * both are saved, then consumes user 1001's verifications twice. It reopens the Me tab with the
 * SsoManager cache cleared and checks the list there. After user 1002 logs in again, it keeps
 * clearing the cache until the device list reads both ids, 1002 first.
 */
package com.elmetia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;

import com.elmetia.account.login.LocalUserLoginPage;
import com.elmetia.example.ExampleStart;
import com.elmetia.model.SsoUser;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;
import com.elmetia.widget.KTContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LockedSavedAccountTest {

    @Test
    public void aLockedSavedAccountStaysOnTheDeviceWhileAnotherLogsIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInServer server = new StandInServer().start();
        try {
            // Saved accounts stay on the device between tests. Closing the window and removing
            // every saved account gives a known empty start.
            com.elmetia.phonebinding.Player.close();
            for (SsoUser saved : new ArrayList<SsoUser>(saved(context))) { // none from earlier tests
                SsoManager.removeAccount(context, saved.getId());
            }
            com.elmetia.phonebinding.Player.launch(server);
            logIn("alice", "secret1");
            logIn("bob", "secret2");
            LoginManager.logout();
            for (SsoUser saved : new ArrayList<SsoUser>(saved(context))) { // alice fails her security check twice: locked for a day
                if ("1001".equals(saved.user.userId)) {
                    saved.consumeVerify(context);
                    saved.consumeVerify(context);
                }
            }
            settle();
            // the game starts again: the login page lists bob only (one account), and bob logs in
            assertEquals(null, meTabAfterRestart(server).getAdapter());
            logIn("bob", "secret2");

            // bob's login is saved on a pool thread; then a new process reads the device's accounts
            for (int i = 0; i < 200 && !"[1002, 1001]".equals(ids(context)); i++) {
                ExampleStart.idle();
                restart();
            }
            assertEquals("[1002, 1001]", ids(context)); // alice comes back when her day is over
        } finally {
            com.elmetia.phonebinding.Player.close();
            server.stop();
        }
    }

    private static String ids(Context context) {
        ArrayList<String> ids = new ArrayList<String>();
        for (SsoUser saved : new ArrayList<SsoUser>(saved(context))) {
            ids.add(saved.user.userId);
        }
        return ids.toString();
    }

    private static ArrayList<SsoUser> saved(Context context) {
        // loadAccounts can return null. This guard means callers always get a list, empty when
        // nothing is stored.
        ArrayList<SsoUser> saved = SsoManager.loadAccounts(context, false);
        return saved == null ? new ArrayList<SsoUser>() : saved;
    }

    /** A new process: the saved accounts are read from the device again. */
    private static void restart() throws Exception {
        // Nulling the static "accounts" field forces the next load to read from storage instead of
        // memory.
        Field cache = SsoManager.class.getDeclaredField("accounts");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    private static void logIn(String name, String password) throws Exception {
        LoginManager.loginWithUsername(name, password, null);
        // isLoggedIn is checked first so getLoginUser is only read once there is a login. The
        // second condition waits until that user's id is also in the saved list.
        for (int i = 0; i < 200 && !(LoginManager.isLoggedIn() && ids(RuntimeEnvironment.getApplication()).contains(LoginManager.getLoginUser().userId)); i++) {
            ExampleStart.idle();
        }
        settle();
    }

    /** The saved accounts are written on a pool thread. */
    private static void settle() throws Exception {
        // Fifty rounds of idle plus a 5 ms real sleep give background threads about 250 ms of wall
        // time. Looper idling alone does not wait for them.
        for (int i = 0; i < 50; i++) {
            ExampleStart.idle();
            Thread.sleep(5);
        }
    }

    /** A new process reads the saved accounts from the device again: the account list on the Me tab. */
    private static ListView meTabAfterRestart(StandInServer server) throws Exception {
        com.elmetia.phonebinding.Player.close();
        restart();
        // Tab 4 opens after the game's Community button is tapped. If a different page opens, the
        // assertion message prints it.
        ExampleStart.tap(com.elmetia.phonebinding.Player.launch(server), "Community");
        KTContainer page = ExampleStart.tapTab(ExampleStart.waitForWindow(), 4);
        assertTrue(String.valueOf(page), page instanceof LocalUserLoginPage);
        return (ListView) page.getView().findViewById(R.id.lanvotec_login_local_info_listview);
    }
}
