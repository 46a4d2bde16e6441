/*
 * Asks the server for message-box messages newer than the last saved id. It passes the answer to
 * MessageNotifier, which saves the new last id, and then lights the message-box badge.
 */
package com.elmetia.core;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.PreferenceHelper;
import com.elmetia.core.api.GameApi;
import com.elmetia.s.pagination.GameInformPagination;

/**
 * Rewards reach the player as message-box messages. refreshRewards asks for the messages newer
 * than the last one seen, hands them to the MessageNotifier and lights the message-box badge
 * (flag 1) when one came.
 */
public class RewardCenter {
    private static RewardCenter instance;

    public static synchronized RewardCenter getInstance() {
        if (instance == null) {
            instance = new RewardCenter();
        }
        return instance;
    }

    public void refreshRewards() {
        // When no id is saved yet, the query starts from "0" and asks for all messages.
        String lastId = PreferenceHelper.getPreferences(AppContext.getContext())
                .getString("kt_query_last_msgid", "0");
        GameApi.fetchLatestMessages(lastId, new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
                MessageNotifier.getInstance().onQueryResult(success, result, error);
                // Notices and the new last id are handled before the badge is set. The badge is
                // only ever turned on here, and ConnectionCheck posts a change only if bit 1 was
                // clear.
                if (success && ((GameInformPagination) result).getCount() > 0) {
                    ConnectionCheck.setFlag(1, true);
                }
            }
        });
    }
}
