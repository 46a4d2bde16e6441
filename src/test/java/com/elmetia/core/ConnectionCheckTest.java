/*
 * Registers an Observer for "kt.newmsgstatus.changed" notifications, then sets, sets again and
 * clears ConnectionCheck flag 512. Each change that actually alters the flag posts one
 * notification with arg1 holding the flag and arg2 holding 1 for set or 0 for cleared; the
 * repeated set posts nothing. Idling the main looper delivers the posts before they are counted,
 * and the observer is removed at the end.
 */
package com.elmetia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionCheckTest {

    @Test
    public void aFlagChangePostsNewMessageStatus() {
        final ArrayList<Notification> posted = new ArrayList<Notification>();
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                posted.add((Notification) arg);
            }
        };
        NotificationCenter.addObserver(observer, "kt.newmsgstatus.changed");

        ConnectionCheck.setFlag(512, true);
        ConnectionCheck.setFlag(512, true); // no change, no post
        ConnectionCheck.setFlag(512, false);
        // Runs the queued notifications so the observer has received them before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, posted.size());
        assertEquals(512, posted.get(0).arg1);
        assertEquals(1, posted.get(0).arg2);
        assertEquals(0, posted.get(1).arg2);
        assertTrue(!ConnectionCheck.isFlagSet(512));
        NotificationCenter.removeObserver(observer);
    }
}
