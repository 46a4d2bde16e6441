/*
 * Routes named notifications to observers on the main thread. A static table maps each name to one
 * Observable holding its observers; addObserver creates entries, and the removeObserver methods
 * drop them once empty. post only queues a message on a main-looper Handler, whose callback later
 * calls dispatch to notify that name's current observers with the Notification.
 */
package com.lanvotec.notification;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

/**
 * 消息通知中心
 */
@TargetApi(3)
public class NotificationCenter {

    /**
     * One Observable per notification name; entries are added and removed only inside synchronized
     * methods.
     */
    private static Hashtable<String, Observable>    observablesByName   = new Hashtable<String, Observable>();

    private static final int                        MSG_NOTIFY          = 1;
    /**
     * Bound to the main looper, so dispatch and each observer's update run on the UI thread,
     * whatever thread posted.
     */
    private static Handler  handler             = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFY:
                    dispatch((Notification) msg.obj);
                    break;
            }
            // Returning false lets the Handler go on to its own handleMessage, which does nothing
            // here.
            return false;
        }

    });

    /**
     * Widens setChanged to public so dispatch can raise the flag that Observable.notifyObservers
     * checks before calling observers; notifyObservers clears that flag, so it must be set before
     * every notify.
     */
    private static class AlwaysChangedObservable extends Observable {

        @Override
        public void setChanged() {
            super.setChanged();
        }

        @Override
        public boolean hasChanged() {
            return true;
        }

    }

    /**
     * Does not block: the note is delivered later on the main thread, even when post is called
     * from the main thread itself.
     */
    public static synchronized void post(Notification note) {
        handler.obtainMessage(MSG_NOTIFY, note).sendToTarget();
    }

    public static synchronized void postByName(String notificationName) {
        if (notificationName != null && !TextUtils.isEmpty(notificationName)) {
            post(new Notification(notificationName));
        }
    }

    /**
     * For each given Observable, deletes the first key mapped to that same instance; each name
     * gets its own Observable, so that is its only key.
     */
    private static void removeObservables(ArrayList<Observable> arr) {
        if (arr == null || arr.isEmpty()) {
            return;
        }

        for (Observable e : arr) {
            Enumeration<String> keys = observablesByName.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                if (e == observablesByName.get(key)) {
                    observablesByName.remove(key);
                    break;
                }
            }
        }
    }

    public static synchronized void removeObserver(Observer observer) {
        if (observer == null) {
            return;
        }

        // Empty Observables are gathered first and removed afterwards, because removing table
        // entries while iterating this values view would break the iteration.
        Collection<Observable> observables = observablesByName.values();
        ArrayList<Observable> needRemoved = new ArrayList<Observable>();

        for (Observable ob : observables) {
            ob.deleteObserver(observer);
            if (ob.countObservers() == 0) {
                needRemoved.add(ob);
            }
        }

        // 日志输出
        StringBuilder logInfo = new StringBuilder();
        logInfo.append("Removed Observer ").append(observer.getClass().getName());
        KTLog.debug("KTNotificationCenter", logInfo.toString());

        removeObservables(needRemoved);
    }

    public static synchronized void addObserver(Observer observer, String notificationName) {
        if (notificationName == null || observer == null) {
            return;
        }

        // Reuses the name's existing Observable, and put then stores the same instance again;
        // adding one observer twice for a name leaves a single registration.
        Observable ob = observablesByName.get(notificationName);
        if (ob == null) {
            ob = new AlwaysChangedObservable();
        }
        ob.addObserver(observer);
        observablesByName.put(notificationName, ob);

        // 日志输出
        StringBuilder logInfo = new StringBuilder();
        logInfo.append("Added Observer ").append(observer.getClass().getName());
        logInfo.append(" for ").append(notificationName);
        KTLog.debug("KTNotificationCenter", logInfo.toString());
    }

    public static synchronized void removeObserver(Observer observer, String notificationName) {
        if (notificationName == null || observer == null) {
            return;
        }
        Observable ob = observablesByName.get(notificationName);
        if (ob != null) {
            ob.deleteObserver(observer);
            // Dropping the empty entry means dispatch finds no Observable for a name with nobody
            // to notify.
            if (ob.countObservers() == 0) {
                observablesByName.remove(notificationName);
            }
        }

        // 日志输出
        StringBuilder logInfo = new StringBuilder();
        logInfo.append("Removed Observer ").append(observer.getClass().getName());
        logInfo.append(" for ").append(notificationName);
        KTLog.debug("KTNotificationCenter", logInfo.toString());
    }

    /**
     * Called only from the Handler callback; a null note or a null or empty name is ignored.
     */
    private static void dispatch(Notification note) {
        if (note == null) {
            return;
        }
        String key = note.name;
        if (!TextUtils.isEmpty(key)) {
            Observable ob = observablesByName.get(key);
            if (ob != null) {
                ((AlwaysChangedObservable) ob).setChanged();
                // The preceding cast holds because addObserver stores only AlwaysChangedObservable
                // instances; without setChanged, notifyObservers would return without calling
                // anyone.
                ob.notifyObservers(note);

                // 日志输出
                StringBuilder logInfo = new StringBuilder();
                logInfo.append("Post Notification ").append(note);
                KTLog.debug("KTNotificationCenter", logInfo.toString());
            }
        }
    }
}
