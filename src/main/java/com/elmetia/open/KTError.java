/*
 * Extends LanvotecError with two text fields and a context object. One constructor fills the three
 * texts, the other the code and a description.
 */
package com.elmetia.open;

import com.lanvotec.error.LanvotecError;

/**
 * An error handed to the game's listeners and to the pages; code and description come from
 * LanvotecError.
 */
public class KTError extends LanvotecError {
    public String failureReason;
    public String recoverySuggestion;
    /** what the error is about, e.g. the SNS user id of a failed login */
    public Object context;

    /**
     * code is not assigned here, so it keeps whatever LanvotecError gives it.
     */
    public KTError(String description, String failureReason, String recoverySuggestion) {
        this.description = description;
        this.failureReason = failureReason;
        this.recoverySuggestion = recoverySuggestion;
    }

    /**
     * failureReason, recoverySuggestion and context stay null.
     */
    public KTError(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
