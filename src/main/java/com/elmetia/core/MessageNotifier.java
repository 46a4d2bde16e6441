/*
 * Applies the answer of the latest-messages query. Notices go to NoticeArrayStack, and the newest
 * message id is saved so the next query asks only for newer messages.
 */
package com.elmetia.core;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceHelper;
import com.elmetia.notice.NoticeArrayStack;
import com.elmetia.open.KTError;
import com.elmetia.s.pagination.GameInformPagination;

import android.text.TextUtils;

/**
 * Takes the answer of the latest-messages query (game/msgbox/latest): its notices go to the
 * NoticeArrayStack (alerts, banners, interstitials and their badge flags) and the newest message
 * id is kept (prefs "kt_query_last_msgid") for the next query.
 */
public class MessageNotifier {
    private static MessageNotifier instance;

    public static synchronized MessageNotifier getInstance() {
        if (instance == null) {
            instance = new MessageNotifier();
        }
        return instance;
    }

    /**
     * A failure is only logged, and the saved message id stays as it was.
     */
    public void onQueryResult(boolean success, Object result, Object error) {
        if (!success) {
            // A KTError contributes its description; any other error is concatenated as is, and
            // null prints "null".
            KTLog.debug("KTMessageNotifier", "query failed: "
                    + (error instanceof KTError ? ((KTError) error).description : error));
            return;
        }
        // On success the result is cast to GameInformPagination, so any other result type throws
        // here.
        GameInformPagination messages = (GameInformPagination) result;
        NoticeArrayStack.getInstance().addNotices(messages.getItems());
        // An empty last id keeps the saved id, so the next query starts from the same point.
        if (!TextUtils.isEmpty(messages.lastMsgId)) {
            PreferenceHelper.putString(AppContext.getContext(), "kt_query_last_msgid", messages.lastMsgId);
        }
    }
}
