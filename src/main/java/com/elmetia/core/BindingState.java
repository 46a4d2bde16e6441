/*
 * Works out the binding mode from the country of the device's default locale on every call, with
 * nothing cached. It also exposes the binding-flow flag and the test-backend flag.
 */
package com.elmetia.core;

import android.content.Context;

import com.elmetia.model.KTBaseInfo;

import java.util.Locale;

/**
 * The account binding mode of this install. Region 0 is China, where accounts are bound to a
 * phone number; elsewhere (1) they are bound to an email address.
 */
public class BindingState {

    /** true while the account binding flow is open */
    public static boolean binding;

    /**
     * @return 0 for China (the device's country is CN), 1 for the international region
     */
    public static int getRegion() {
        // The comparison ignores case: "CN" or "cn" gives 0. Any other country, including an empty
        // country code, gives 1.
        return "CN".equalsIgnoreCase(Locale.getDefault().getCountry()) ? 0 : 1;
    }

    /**
     * @return true when accounts are bound to an email address, false for a phone number
     */
    public static boolean isEmailBindingMode() {
        return getRegion() != 0;
    }

    /**
     * @return true when accounts are bound to an email address (the profile's logout then asks
     *         for an email, and in the phone mode for a phone number)
     */
    public static boolean isBound() {
        return isEmailBindingMode();
    }

    public static boolean isBinding() {
        return binding;
    }

    /**
     * @return true when the SDK talks to the test backend (base info test_mode), whose data is kept
     *         apart
     */
    public static boolean isTestEnvironment(Context context) {
        // The result is the testMode value from KTBaseInfo; the context parameter is not read.
        return KTBaseInfo.testMode;
    }
}
