// Stand-in for the carrier SMS billing SDK's service helper (repackaged under com.google.dmservice).
// prepare() readies the calling thread for the SDK's handlers: it gives it a Looper if it has none.
package com.google.dmservice;

import android.os.Looper;

public class Util {
    public static void prepare() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
    }
}
