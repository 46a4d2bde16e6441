/*
 * Checks GameRewardsPagination.verifySignature. A reward parsed from JSON passes only when its
 * signature is the hash of the app secret, the message id handed to the check, and the reward's
 * items as an encoded string.
 */
package com.elmetia.s.pagination;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elmetia.core.AppContext;
import com.elmetia.open.KTRewardItem;
import com.lanvotec.util.PasswordHasher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameRewardsPaginationTest {

    /**
     * Builds a reward for message "6" with two items, coin 100 and sword 1, that carries the given
     * signature.
     */
    private static GameRewardsPagination reward(String signature) throws Exception {
        GameRewardsPagination reward = new GameRewardsPagination("contents", KTRewardItem.class);
        reward.fromJSON(new JSONObject("{\"msg_id\":\"6\",\"signature\":\"" + signature + "\",\"contents\":["
                + "{\"type_id\":\"coin\",\"value\":\"100\"},{\"type_id\":\"sword\",\"value\":\"1\"}]}"), null);
        return reward;
    }

    @Test
    public void aRewardIsTakenOnlyWhenSignedWithTheAppSecretOverItsMessageAndItems() throws Exception {
        AppContext.setAppSecret("example-app-secret");
        // The signed text is the secret, then the message id, then the items as type_id=value
        // pairs joined by & in contents order and percent-encoded.
        String signed = PasswordHasher.hash("example-app-secret" + "6" + "coin%3D100%26sword%3D1");
        assertTrue(reward(signed).verifySignature("6"));
        // Checking against another message id, or hashing with another secret, must both fail.
        assertFalse(reward(signed).verifySignature("7"));
        assertFalse(reward(PasswordHasher.hash("another-secret" + "6" + "coin%3D100%26sword%3D1")).verifySignature("6"));
    }
}
