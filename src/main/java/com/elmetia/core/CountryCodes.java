/*
 * Builds the picker list fresh on every call from the regions libphonenumber supports. findCountry
 * scans that list, so every lookup rebuilds and sorts all regions.
 */
package com.elmetia.core;

import android.content.Context;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.elmetia.model.GameConfig;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The countries of the phone login picker: name in the user's language, dial code and ISO code,
 * from the phone number metadata of libphonenumber.
 */
public class CountryCodes {

    /**
     * @return the entry of the given ISO country code (e.g. "CN"), or null when unknown
     */
    public static GameConfig findCountry(Context context, String iso) {
        if (iso == null) {
            return null;
        }
        // The ISO match ignores case and returns the first hit. A code with no dial-code region
        // falls through to null.
        for (GameConfig entry : listCountries(context)) {
            if (entry.countryCode.equalsIgnoreCase(iso)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * @return every country with a dial code, sorted by name
     */
    public static ArrayList<GameConfig> listCountries(Context context) {
        // context must not be null. Its configuration locale decides both the language of the
        // country names and the sort order.
        final Locale locale = context.getResources().getConfiguration().locale;
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        ArrayList<GameConfig> list = new ArrayList<GameConfig>();
        for (String region : util.getSupportedRegions()) {
            GameConfig entry = new GameConfig();
            entry.countryCode = region;
            // The dial code is stored as a plain number string without "+". For example, region
            // "CN" gives "86".
            entry.dialCode = String.valueOf(util.getCountryCodeForRegion(region));
            // A locale with an empty language and only a region yields the country's display name
            // in the user's language. For example, "DE" shows as "Germany" with an English locale.
            entry.name = new Locale("", region).getDisplayCountry(locale);
            list.add(entry);
        }
        // The Collator sorts by the locale's alphabet rules rather than raw character codes, so
        // accented names sort where a reader expects them.
        final Collator collator = Collator.getInstance(locale);
        Collections.sort(list, new Comparator<GameConfig>() {
            @Override
            public int compare(GameConfig a, GameConfig b) {
                return collator.compare(a.name, b.name);
            }
        });
        return list;
    }
}
