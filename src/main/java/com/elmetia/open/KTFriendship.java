/*
 * Only a namespace for two callback interfaces; it has no state or behaviour.
 */
package com.elmetia.open;

import java.util.ArrayList;

/**
 * The game's listeners for friendship results (see com.elmetia.friends2.FriendshipManager).
 */
public class KTFriendship {

    public interface OnGetFriendsListener {
        /**
         * @param friends the player's friends, null on failure
         * @param count   the number of friends returned
         */
        void onGetFriendsResult(boolean success, ArrayList<KTUser> friends, int count, KTError error);
    }

    public interface OnAddFriendsListener {
        /**
         * @param successCount how many of the requested users were sent a friend request
         */
        void onAddFriendResult(boolean success, int successCount, KTError error);
    }
}
