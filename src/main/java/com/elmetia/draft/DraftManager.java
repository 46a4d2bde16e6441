/*
 * Keeps a newest-first list of topic and reply drafts in memory and writes the whole list to a
 * private file on a background thread. A second list holds drafts the first time saveDraft stores
 * them, and it drives flag 512 through updateDraftNotification. saveDraft is the central path:
 * both create methods and TopicPublishTask go through it, and an empty draft is removed instead of
 * stored. A static observer saves on the activity-pause notification and clears the second list
 * when a new-message status change carries arg1 512 and arg2 of zero or less. loadDrafts refills
 * the list from the file on a pool thread and hands it to an optional Handler.
 */
package com.elmetia.draft;

import android.content.Context;
import android.os.Handler;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.elmetia.core.AppContext;
import com.elmetia.core.ConnectionCheck;
import com.elmetia.core.SdkConfig;
import com.elmetia.model.Topic;
import com.lanvotec.util.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class DraftManager {

    /**
     * Read by getDrafts callers and iterated on pool threads; index 0 is the draft saved most
     * recently, because saveDraft always inserts at the front.
     */
    private static List<TopicDraft> drafts = Collections.synchronizedList(new ArrayList<TopicDraft>());
    /**
     * Filled only by saveDraft, for drafts whose id was not yet in the list; read only by
     * updateDraftNotification and emptied only by the observer.
     */
    private static List<TopicDraft> unsentDrafts = Collections.synchronizedList(new ArrayList<TopicDraft>());

    static {
        Observer observer = new Observer() {
            @Override
            public void update(Observable observable, Object arg) {
                // Notifications that arrive before SdkConfig.initialized is set are ignored,
                // including pause, so nothing is saved then.
                if (SdkConfig.initialized && arg != null && arg instanceof Notification) {
                    Notification notification = (Notification) arg;
                    if (notification.hasName("kt.activity.pause")) {
                        saveDrafts(AppContext.getContext());
                    } else if (notification.hasName("kt.mainwindow.open")) {
                    } else if (notification.hasName("kt.newmsgstatus.changed")) {
                        if (notification.arg1 == 512
                                && notification.arg2 <= 0) {
                            // If all the notification has been read, there's no
                            // need to show other drafts as unread.
                            unsentDrafts.clear();
                        }
                    }
                }
            }

        };
        // Registration happens once, when the class is first loaded, so the single observer stays
        // attached for the life of the class.
        NotificationCenter.addObserver(observer, "kt.activity.pause");
        NotificationCenter.addObserver(observer, "kt.mainwindow.open");
        NotificationCenter.addObserver(observer, "kt.newmsgstatus.changed");
    }

    /**
     * The new draft is empty, so saveDraft takes the removeDraft path, finds no matching id and
     * writes nothing; the draft is stored only when saved again with content.
     */
    public static synchronized TopicDraft createTopicDraft(Context context) {
        TopicDraft draft = new TopicDraft();
        draft.type = 0;
        saveDraft(context, draft);
        return draft;
    }

    public static synchronized TopicDraft createReplyDraft(Context context, Topic originalTopic) {
        TopicDraft draft = new TopicDraft();
        draft.type = 1;
        draft.originalTopic = originalTopic;
        saveDraft(context, draft);
        return draft;
    }

    /**
     * Returns the live synchronized list, not a copy; callers that iterate it should hold its
     * lock, as Collections.synchronizedList requires.
     */
    public static List<TopicDraft> getDrafts() {
        return drafts;
    }

    /**
     * The lock covers only queuing the job; the write itself runs later on a pool thread, against
     * whatever the list holds at that time.
     */
    public synchronized static void saveDrafts(final Context context) {
        if (context == null) {
            return;
        }

        ThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Images are compressed before anything is serialized, so an IOException here
                    // reaches the outer catch before openFileOutput and leaves the existing file
                    // unchanged.
                    for (TopicDraft draft : drafts) {
                        draft.writeImages();
                    }

                    // Entries are buffered first so that the count in the header matches only the
                    // drafts that encoded successfully.
                    ByteArrayOutputStream entries = new ByteArrayOutputStream();
                    int count = 0;
                    for (TopicDraft draft : drafts) {
                        // writeUTF throws for strings longer than 65535 encoded bytes. Such a
                        // draft is left out and the others are still written.
                        ByteArrayOutputStream entry = new ByteArrayOutputStream();
                        try {
                            // writeUTF prefixes each JSON string with a two-byte length, which
                            // readUTF in readDrafts uses to split entries.
                            new DataOutputStream(entry).writeUTF(draft.toJsonString());
                        } catch (UTFDataFormatException ex) {
                            KTLog.error("KTDraftManager", "", ex);
                            continue;
                        }
                        entry.writeTo(entries);
                        count++;
                    }

                    // File layout is int version 1, int count, then count writeUTF strings,
                    // exactly what readDrafts expects; MODE_PRIVATE replaces the previous file
                    // contents.
                    DataOutputStream outputStream = new DataOutputStream(
                            context.openFileOutput("elmetia_drafts", Context.MODE_PRIVATE));
                    outputStream.writeInt(1); // Version
                    outputStream.writeInt(count);
                    entries.writeTo(outputStream);
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception ex) {
                    KTLog.error("KTDraftManager", "", ex);
                }
            }
        });
    }

    /**
     * Only the first draft with this id is removed; when no id matches, nothing is saved.
     */
    public synchronized static void removeDraft(Context context, long id) {
        TopicDraft removingDraft = null;
        for (TopicDraft draft : drafts) {
            if (draft.id == id) {
                removingDraft = draft;
                break;
            }
        }
        if (removingDraft != null) {
            drafts.remove(removingDraft);
            saveDrafts(context);
        }
    }

    public static void loadDrafts(final Context context, final Handler handler) {
        ThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // readDrafts clears and refills the same list object and returns it, so the field
                // keeps pointing at that list.
                drafts = readDrafts(context);
                if (handler != null) {
                    // The handler receives what 99000 with the list as obj, on the handler's own
                    // thread.
                    handler.obtainMessage(99000, drafts).sendToTarget();
                }
            }
        });
    }

    /**
     * Example: saving a non-empty draft id 5 for the first time adds it to the unsent list and
     * puts it at index 0; saving it again takes it out and reinserts it at index 0 without
     * touching the unsent list.
     */
    public synchronized static void saveDraft(Context context, TopicDraft draft) {
        if (draft != null) {
            if (!draft.isEmpty()) {
                boolean savedDraftFound = false;
                for (TopicDraft dr : drafts) {
                    if (dr.id == draft.id) {
                        savedDraftFound = true;
                        break;
                    }
                }

                if (savedDraftFound) {
                    // Takes the passed instance out of the list before it is reinserted at the
                    // front.
                    drafts.remove(draft);
                } else {
                    unsentDrafts.add(draft);
                }
                drafts.add(0, draft);
                saveDrafts(context);
            } else {
                removeDraft(context, draft.id);
            }
            // Runs on both the store and the remove path, so flag 512 is recomputed on every
            // non-null save.
            updateDraftNotification(true);
        }
    }

    /**
     * @param positiveOnly
     *            true:Returned value describes whether there is at least one
     *            unread draft.
     *            false:Returned value describes whether there are draft
     *            unsent or unread.
     */
    public static boolean updateDraftNotification(boolean positiveOnly) {
        // Example: with one unsent draft whose status is 2, positiveOnly true yields false and
        // positiveOnly false yields true; the same value is written to flag 512.
        boolean draftPending = false;
        for (TopicDraft draft : unsentDrafts) {
            if (!positiveOnly || (positiveOnly && draft.status == 0)) {
                draftPending = true;
                break;
            }
        }

        ConnectionCheck.setFlag(512, draftPending);

        return draftPending;
    }

    /**
     * The list is cleared first, so a missing file (openFileInput throws) leaves it empty, an
     * unknown version leaves it empty, and a failure midway keeps only the drafts read before it.
     */
    private synchronized static List<TopicDraft> readDrafts(Context context) {
        try {
            drafts.clear();
            DataInputStream inputStream = new DataInputStream(
                    context.openFileInput("elmetia_drafts"));
            int version = inputStream.readInt();
            if (version == 1) {
                int count = inputStream.readInt();
                for (int i = 0; i < count; i++) {
                    TopicDraft draft = new TopicDraft();
                    // fromJSON receives a null JSONObject and parses the string alone; it also
                    // seeds the draft's content hash.
                    draft.fromJSON(null, inputStream.readUTF());
                    drafts.add(draft);
                }
            }
            inputStream.close();
        } catch (Exception ex) {
            KTLog.error("KTDraftManager", "", ex);
        }
        return drafts;
    }
}
