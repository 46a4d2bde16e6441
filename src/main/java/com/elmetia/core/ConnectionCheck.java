/*
 * Keeps all badge bits in one int, changed under the class lock, and broadcasts each real change
 * through NotificationCenter.
 */
package com.elmetia.core;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;

/**
 * The new-message (badge) flags, one bit each: 1 message box, 2 profile, 4 friend request, 8 reply,
 * 16 like, 64 banner, 128 alert, 256 chat, 512 draft, 1024 in review. A change posts
 * "kt.newmsgstatus.changed" with arg1 = the bit and arg2 = 1 when set, 0 when cleared.
 */
public class ConnectionCheck {

    private static int flags;

    public static void setFlag(int bit, boolean on) {
        int old;
        // The read-modify-write happens under the lock. The post happens after the lock is
        // released, so observers never run while it is held.
        synchronized (ConnectionCheck.class) {
            old = flags;
            if (on) {
                flags |= bit;
            } else {
                flags &= ~bit;
            }
            // Setting a bit that is already set, or clearing one that is already clear, posts
            // nothing. For example, with flags 8, setFlag(8, true) returns here.
            if (old == flags) {
                return;
            }
        }
        Notification n = new Notification("kt.newmsgstatus.changed");
        n.arg1 = bit;
        n.arg2 = on ? 1 : 0;
        NotificationCenter.post(n);
    }

    public static boolean isFlagSet(int bit) {
        return (flags & bit) != 0;
    }
}
