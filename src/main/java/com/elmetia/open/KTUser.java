/*
 * Plain holder of one user's profile and leaderboard values, filled in through its setters. Of the
 * stored values, only the id, nickname, score and rank can be read back through this class.
 */
package com.elmetia.open;

/**
 * A user as the game sees it: the logged-in player, a friend or a leaderboard entry.
 */
public class KTUser {
    private String userId;
    private String nickname;
    private String headerUrl;
    private int gender;
    private String city;
    private String birthday;
    private String gameUserId;
    private boolean needPresentNickname;
    /**
     * The score is kept as text, beside the numeric originScore. getScore returns this text and
     * never originScore.
     */
    private String score;
    private long rank;
    private String scoreTag;
    private long originScore;

    /**
     * Returns the value set by setUserId; there is no getUserId, and no getter returns gameUserId.
     */
    public String getId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setHeaderUrl(String headerUrl) {
        this.headerUrl = headerUrl;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setGameUserId(String gameUserId) {
        this.gameUserId = gameUserId;
    }

    public void setNeedPresentNickname(boolean needPresentNickname) {
        this.needPresentNickname = needPresentNickname;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public void setRank(long rank) {
        this.rank = rank;
    }

    public void setScoreTag(String scoreTag) {
        this.scoreTag = scoreTag;
    }

    public void setOriginScore(long originScore) {
        this.originScore = originScore;
    }

    public String getScore() {
        return score;
    }

    public long getRank() {
        return rank;
    }
}
