/*
 * Looks up SNS plugins by method name and region through KTSNS.getPlugins, then calls
 * KTSNS.authorize on the sign-in plugin found, with the user set on KTPluginSignIn first null and
 * then a fixed KTSNSUser. A CallbackAdapter stores a success in slot 0 and a failure in slot 1 of
 * a shared array.
 */
package com.lanvotec.plugin.sns;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.signin.KTPluginSignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class KTSNSTest {

    @Test
    public void pluginsAreFoundByMethodAndSignInGivesTheUser() {
        Context context = RuntimeEnvironment.getApplication();
        // Exactly one plugin answers authorize for China with the extra true flag, and one answers
        // postStatus for International.
        ArrayList<KTPlugin> signIn = KTSNS.getPlugins(context, "authorize", "China", true);
        assertEquals(1, signIn.size());
        assertEquals(1, KTSNS.getPlugins(context, "postStatus", "International").size());

        final Object[] outcome = new Object[2];
        KTPluginExecutor.CallbackAdapter callback = new KTPluginExecutor.CallbackAdapter() {
            @Override
            public void onSuccess(Object result) {
                outcome[0] = result;
            }

            @Override
            public void onFailure(KTPluginError error) {
                outcome[1] = error;
            }
        };
        String name = signIn.get(0).getName(context);
        // With no user set, authorize fails with code 11005.
        KTPluginSignIn.setUser(null);
        KTSNS.authorize(context, name, callback);
        assertEquals(11005, ((KTPluginError) outcome[1]).code);

        KTSNSUser user = new KTSNSUser("u1", name, "Nick", 1, "Paris", null, null);
        KTPluginSignIn.setUser(user);
        KTSNS.authorize(context, name, callback);
        // With a user set, the success result is a KTSNSAccount holding that same user; slot 1
        // still holds the earlier failure, since the array is never reset.
        assertEquals(user, ((KTSNSAccount) outcome[0]).getUser());
    }
}
