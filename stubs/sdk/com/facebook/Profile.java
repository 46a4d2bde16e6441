// Stand-in for the Facebook Android SDK's Profile, under the shrunk names the agent calls:
// a() = getCurrentProfile, c() = getId, d() = getName.
package com.facebook;

public final class Profile {
    /**
     * Kept only in memory, unlike the real SDK's cached current profile.
     */
    private static Profile current;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile a() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }

    public String c() {
        return id;
    }

    public String d() {
        return name;
    }
}
