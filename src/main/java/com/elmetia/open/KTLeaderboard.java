/*
 * A namespace of four result callbacks; the three read callbacks share one signature and differ
 * only in which query they answer.
 */
package com.elmetia.open;

/**
 * The game's listeners for leaderboard results (see com.elmetia.leaderboard.LeaderboardApi). Each
 * result names the board it is about; on failure the paginator is null and the error says why.
 */
public class KTLeaderboard {

    public interface OnGetFriendsLeaderboardListener {
        void onGetFriendsLeaderboardResult(boolean success, String leaderboardId,
                KTLeaderboardPaginator paginator, KTError error);
    }

    public interface OnGetGameLeaderboardListener {
        void onGetGameLeaderboardResult(boolean success, String leaderboardId,
                KTLeaderboardPaginator paginator, KTError error);
    }

    public interface OnGetLeaderboardListener {
        void onGetLeaderboardResult(boolean success, String leaderboardId,
                KTLeaderboardPaginator paginator, KTError error);
    }

    /**
     * Echoes the reported score and its tag along with the board id, so one listener can serve
     * several reports.
     */
    public interface OnReportScoreListener {
        void onReportScoreResult(boolean success, String leaderboardId, long score, String scoreTag,
                KTError error);
    }
}
