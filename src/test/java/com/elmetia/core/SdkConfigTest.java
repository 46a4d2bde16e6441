/*
 * Parses two baseinfo JSON strings into KTBaseInfo and checks the static switches of SdkConfig:
 * "enabled":"on" sets initialized and enabled, and the cp_moregame switch turns hotPageEnabled and
 * defaultModuleEnabled on or off together.
 */
package com.elmetia.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elmetia.model.KTBaseInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkConfigTest {

    @Test
    public void parsedBaseInfoSetsTheSwitches() {
        KTBaseInfo.parse("{\"enabled\":\"on\",\"test_mode\":0,\"switches\":{\"cp_moregame\":\"on\"}}", 1);
        assertTrue(SdkConfig.initialized);
        assertTrue(SdkConfig.enabled);
        assertTrue(SdkConfig.hotPageEnabled);
        assertTrue(SdkConfig.defaultModuleEnabled);

        // The second parse overwrites the same static state, so "off" clears both switches that
        // the first parse set.
        KTBaseInfo.parse("{\"enabled\":\"on\",\"test_mode\":0,\"switches\":{\"cp_moregame\":\"off\"}}", 1);
        assertFalse(SdkConfig.hotPageEnabled);
        assertFalse(SdkConfig.defaultModuleEnabled);
    }
}
