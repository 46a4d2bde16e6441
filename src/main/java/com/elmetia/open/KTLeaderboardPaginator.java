/*
 * A value holder filled through its setters; the game reads the users, the total, its own rank and
 * score, and the next cursor through getters.
 */
package com.elmetia.open;

import java.util.ArrayList;

/**
 * One page of a leaderboard handed to the game: the board, the player's own entry and the users.
 */
public class KTLeaderboardPaginator {
    private String leaderboardId;
    private String leaderboardName;
    private String leaderboardIcon;
    private String nextCursor;
    private String previousCursor;
    private int total;
    private int myRank;
    /**
     * The player's score as text, with the raw number kept separately in myOriginScore.
     */
    private String myScore;
    private String myScoreTag;
    private long myOriginScore;
    private String periodicalSummaryId;
    /**
     * Set independently of users, so it need not match users.size().
     */
    private int itemCount;
    private ArrayList<KTUser> users;

    public void setLeaderboardId(String leaderboardId) {
        this.leaderboardId = leaderboardId;
    }

    public void setLeaderboardName(String leaderboardName) {
        this.leaderboardName = leaderboardName;
    }

    public void setLeaderboardIcon(String leaderboardIcon) {
        this.leaderboardIcon = leaderboardIcon;
    }

    public void setNextCursor(String nextCursor) {
        this.nextCursor = nextCursor;
    }

    public void setPreviousCursor(String previousCursor) {
        this.previousCursor = previousCursor;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setMyRank(int myRank) {
        this.myRank = myRank;
    }

    public void setMyScore(String myScore) {
        this.myScore = myScore;
    }

    public void setMyScoreTag(String myScoreTag) {
        this.myScoreTag = myScoreTag;
    }

    public void setMyOriginScore(long myOriginScore) {
        this.myOriginScore = myOriginScore;
    }

    public void setPeriodicalSummaryId(String periodicalSummaryId) {
        this.periodicalSummaryId = periodicalSummaryId;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setUsers(ArrayList<KTUser> users) {
        // Stores the given list itself, not a copy, so later changes to that list show through
        // getUsers.
        this.users = users;
    }

    // what the game reads of a page
    public ArrayList<KTUser> getUsers() {
        return users;
    }

    public int getTotal() {
        return total;
    }

    public int getMyRank() {
        return myRank;
    }

    public String getMyScore() {
        return myScore;
    }

    public String getNextCursor() {
        return nextCursor;
    }
}
