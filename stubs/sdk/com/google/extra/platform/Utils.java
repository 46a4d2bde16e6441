// Stand-in for the carrier SMS billing SDK's platform helper (repackaged under
// com.google.extra.platform). There is no SIM here, so there is no IMSI: it answers "".
package com.google.extra.platform;

public class Utils {
    public static String get_imsi() {
        return "";
    }
}
