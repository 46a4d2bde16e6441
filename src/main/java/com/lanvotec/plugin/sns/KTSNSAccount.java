/*
 * Holds, in a final field, the user that a successful authorization returns.
 */
package com.lanvotec.plugin.sns;

/**
 * The result of a successful "authorize": the signed-in user.
 */
public class KTSNSAccount {
    private final KTSNSUser user;

    public KTSNSAccount(KTSNSUser user) {
        this.user = user;
    }

    public KTSNSUser getUser() {
        return user;
    }
}
