/*
 * Drives FBSocialAgent's login, share, invite and user-info calls against the Facebook classes in
 * stubs, feeding the request codes back by hand. Before each test the current token and the user
 * LoginManager will sign in are cleared, so a test wanting a signed-in user calls giveUser before
 * loginShareAndFetch. Every callback result is appended to one list in call order.
 */
package com.ralbeFen.FaceBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.ralbeFen.SocialResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FBSocialAgentTest {
    private final List<SocialResult> results = new ArrayList<SocialResult>();
    private final FBSocialAgent agent = new FBSocialAgent();
    private final HashMap<String, String> link = new HashMap<String, String>();

    @Before
    public void initAgent() {
        AccessToken.setCurrentAccessToken(null);
        // With no user given, login cannot succeed unless a test gives one.
        LoginManager.c().giveUser(null, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        agent.init(activity, () -> { });
        link.put("url", "https://example.org/game");
        link.put("imageUrl", "https://example.org/game.png");
        link.put("title", "My game");
        link.put("text", "Play with me");
    }

    // The login and share screens answer through the host, which forwards its activity results.
    private void loginShareAndFetch() {
        agent.login(results::add);
        // Login completes only when its request code and RESULT_OK are passed back; the data
        // intent is null.
        agent.onActivityResult(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, null);
        agent.share(link, results::add);
        agent.onActivityResult(ShareDialog.SHARE_REQUEST_CODE, Activity.RESULT_OK, null);
        agent.invite(link);
        agent.fetchUserInfo(results::add);
        // Idled last, so anything the calls posted to the main looper has run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everythingIsRefusedWithNoUser() {
        AppInviteContent shownBefore = AppInviteDialog.getShown();
        loginShareAndFetch();

        // Only two results arrive, both 0, and the agent reports no login.
        assertEquals(2, results.size());
        assertEquals(0, results.get(0).getResult());
        assertEquals(0, results.get(1).getResult());
        assertEquals(false, agent.isLoggedIn());
        // The shown invite content is static and never reset, so comparing with what was there
        // before proves invite showed nothing.
        assertSame(shownBefore, AppInviteDialog.getShown());
    }

    @Test
    public void aGivenUserSignsInSharesInvitesAndFillsTheUserInfo() throws Exception {
        // The location Leeds,England is split at the comma into city and province, as the asserts
        // below show.
        LoginManager.c().giveUser("fb-app-1", new JSONObject("{\"id\":\"1001\",\"name\":\"Ann\",\"gender\":\"female\","
                + "\"location\":{\"name\":\"Leeds,England\"},\"locale\":\"en_GB\",\"link\":\"https://example.org/ann\"}"));

        loginShareAndFetch();

        assertEquals(3, results.size());
        assertEquals(1, results.get(0).getResult());
        assertEquals(1, results.get(1).getResult());
        // Invite used the link's url as the app-link URL.
        assertEquals("https://example.org/game", AppInviteDialog.getShown().applinkUrl);
        HashMap<String, String> info = new HashMap<String, String>();
        // fillInfo copies the user-info result into the map as strings.
        results.get(2).fillInfo(info);
        assertEquals("1", info.get("result"));
        assertEquals("Ann", info.get("nickname"));
        assertEquals("Leeds", info.get("city"));
        assertEquals("England", info.get("province"));
        // Gender female is reported as sex 2.
        assertEquals("2", info.get("sex"));
        // getAppId gives the app id passed to giveUser.
        assertEquals("fb-app-1", agent.getAppId());
    }
}
