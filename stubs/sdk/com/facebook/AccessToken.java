// Stand-in for the Facebook Android SDK's AccessToken, under the shrunk names the agent calls:
// a() = getCurrentAccessToken, h() = getApplicationId, i() = getUserId.
package com.facebook;

public final class AccessToken {
    /**
     * Kept only in memory and null until set, whereas the real SDK also persists the current
     * token.
     */
    private static AccessToken current;

    private final String applicationId;
    private final String userId;

    public AccessToken(String applicationId, String userId) {
        this.applicationId = applicationId;
        this.userId = userId;
    }

    public static AccessToken a() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String h() {
        return applicationId;
    }

    public String i() {
        return userId;
    }
}
