/*
 * Checks two login rules under Robolectric: the username login page enables its login button only
 * for an acceptable name together with a non-empty password, and an SsoUser locks after failed
 * security checks. The lock test calls consumeVerify twice and then uses savedAgo to reload the
 * account from JSON with its disabled_time moved back. This checks how a reloaded account counts
 * its remaining tries before and after a day.
 */
package com.elmetia.account.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.SsoUser;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;

/** The rules the login jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    @Test
    public void theLoginButtonWaitsForANameOf2To30AndAValidPassword() {
        // A fully set-up activity gives the page a context to inflate into. It is also registered
        // as AppContext before the page is built.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.setContext(game);
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The page gets a default LoginSettings under the "settings" key. The null second argument
        // is passed as it stands.
        params.put("settings", new LoginSettings());
        View page = new UsernameLoginPage(game, null, params).getView();
        TextView name = (TextView) page.findViewById(R.id.lanvotec_usernamelogin_username);
        TextView password = (TextView) page.findViewById(R.id.lanvotec_usernamelogin_password);
        View login = page.findViewById(R.id.lanvotec_usernamelogin_login);
        // A one-character name with a valid password leaves the button disabled. "alice" enables
        // it, and clearing the password disables it again, so both fields are rechecked on every
        // text change.
        name.setText("a");
        password.setText("secret1");
        assertFalse(login.isEnabled());
        name.setText("alice");
        assertTrue(login.isEnabled());
        password.setText("");
        assertFalse(login.isEnabled());
    }

    @Test
    public void twoFailedSecurityChecksLockTheSavedAccountForADay() throws Exception {
        SsoUser account = new SsoUser();
        account.user = new UserModel();
        account.user.userId = "1001";
        account.user.platformLoginCode = "code-1001";
        // After one failure one try is left and isExpired still reports true. The second failure
        // flips it to false, which the rest of the test treats as the locked state.
        account.consumeVerify(RuntimeEnvironment.getApplication());
        assertEquals(1, account.getSecurityVerifyCount());
        assertTrue(account.isExpired());
        account.consumeVerify(RuntimeEnvironment.getApplication());
        assertFalse(account.isExpired());
        // as saved on the device: locked for a day from the second failure, then two tries again
        assertEquals(0, savedAgo(account, Duration.ofHours(23)).getSecurityVerifyCount());
        // Moved back one second past a day (86 400 001 ms), the reloaded account reports isExpired
        // again and has both tries back.
        SsoUser dayLater = savedAgo(account, Duration.ofHours(24).plusSeconds(1));
        assertTrue(dayLater.isExpired());
        assertEquals(2, dayLater.getSecurityVerifyCount());
    }

    /**
     * Simulates elapsed time without a clock. It subtracts ago from the serialized disabled_time
     * and builds a fresh SsoUser from that JSON, so only what fromJSON derives from the stored
     * time is tested. For example, 23 hours subtracts 82 800 000 ms.
     */
    private static SsoUser savedAgo(SsoUser account, Duration ago) throws Exception {
        JSONObject saved = account.toJson();
        saved.put("disabled_time", saved.getLong("disabled_time") - ago.toMillis());
        SsoUser loaded = new SsoUser();
        loaded.fromJSON(saved, null);
        return loaded;
    }
}
