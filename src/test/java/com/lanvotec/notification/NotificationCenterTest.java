/*
 * Checks NotificationCenter's delivery rules: a notification posted on a worker thread is not
 * delivered during post, but later on the main looper's thread to every observer registered for
 * its name. After one observer is removed from that name, postByName reaches only the other, with
 * arg1 left at 0.
 */
package com.lanvotec.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    @Test
    public void postFromWorkerReachesObserversOnMainLooperNewestFirst() throws Exception {
        final List<String> calls = new ArrayList<String>();
        final List<Thread> threads = new ArrayList<Thread>();
        // Each observer logs its label with arg1 and the thread it ran on, so both order and
        // thread can be checked.
        Observer first = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                calls.add("first:" + ((Notification) arg).arg1);
                threads.add(Thread.currentThread());
            }
        };
        Observer second = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                calls.add("second:" + ((Notification) arg).arg1);
                threads.add(Thread.currentThread());
            }
        };
        NotificationCenter.addObserver(first, "test.note");
        NotificationCenter.addObserver(second, "test.note");
        NotificationCenter.addObserver(first, "test.other");

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Notification note = new Notification("test.note");
                note.arg1 = 7;
                NotificationCenter.post(note);
            }
        });
        worker.start();
        // join ensures post has returned before the check, so an empty list shows delivery was
        // queued rather than run on the worker.
        worker.join();
        assertTrue("delivery waits for the main looper", calls.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        // java.util.Observable notifies the observer added last first.
        assertEquals("[second:7, first:7]", calls.toString());
        // The first callback ran on the main looper's thread, not on the worker.
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));

        NotificationCenter.removeObserver(second, "test.note");
        // second no longer gets test.note, and the notification postByName builds has arg1 0, as
        // first:0 shows.
        NotificationCenter.postByName("test.note");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[second:7, first:7, first:0]", calls.toString());
        NotificationCenter.removeObserver(first);
    }
}
