/*
 * Plain value object for a social-network user, filled once through the constructor and read
 * through getters. Every field is final, so a changed profile needs a new instance.
 */
package com.lanvotec.plugin.sns;

/**
 * A user of a social network as its sign-in plugin reports it.
 */
public class KTSNSUser {
    private final String userId;
    private final String snsType;
    private final String nickname;
    /**
     * Stored exactly as the plugin reports it; no numbers are mapped to genders here.
     */
    private final int gender;
    private final String city;
    /**
     * Two avatar sizes are kept, so views can pick one. The constructor checks neither URL, so
     * callers should expect null or empty values.
     */
    private final String avatarUrl;
    private final String largeAvatarUrl;

    public KTSNSUser(String userId, String snsType, String nickname, int gender, String city,
                     String avatarUrl, String largeAvatarUrl) {
        this.userId = userId;
        this.snsType = snsType;
        this.nickname = nickname;
        this.gender = gender;
        this.city = city;
        this.avatarUrl = avatarUrl;
        this.largeAvatarUrl = largeAvatarUrl;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The name of the plugin the user signed in with.
     */
    public String getSnsType() {
        return snsType;
    }

    public String getNickname() {
        return nickname;
    }

    public int getGender() {
        return gender;
    }

    public String getCity() {
        return city;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getLargeAvatarUrl() {
        return largeAvatarUrl;
    }
}
