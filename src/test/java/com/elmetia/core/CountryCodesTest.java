/*
 * Looks up countries by two-letter code under an en-US configuration: a lower-case code works, an
 * English name comes back, and an unknown code gives null.
 */
package com.elmetia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CountryCodesTest {

    @Test
    @Config(qualifiers = "en-rUS")
    public void findsTheDialCodeOfACountry() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("86", CountryCodes.findCountry(context, "cn").dialCode);
        assertEquals("Germany", CountryCodes.findCountry(context, "DE").name);
        assertNull(CountryCodes.findCountry(context, "ZZ"));
    }
}
