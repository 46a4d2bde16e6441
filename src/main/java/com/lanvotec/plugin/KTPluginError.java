/*
 * Carries a plugin failure to callbacks: the inherited code and description, plus a reason, a
 * recovery suggestion and an optional payload.
 */
package com.lanvotec.plugin;

import com.lanvotec.error.LanvotecError;

/**
 * Error reported by a plugin. Codes the SDK reacts to: 11001 app not installed, 11005 authorize or
 * share failed, 11008 sdcard unavailable, 11009 network or server error; 0 is a plain failure.
 */
public class KTPluginError extends LanvotecError {
    /**
     * The executor's own lookup errors pass null here and for recoverySuggestion, so readers must
     * allow both to be null.
     */
    public String failureReason;
    public String recoverySuggestion;
    /**
     * Extra data of the failure, for example the upload statistics map of a video upload.
     */
    public Object context;

    public KTPluginError(int code, String description, String failureReason, String recoverySuggestion, Object context) {
        this.code = code;
        this.description = description;
        this.failureReason = failureReason;
        this.recoverySuggestion = recoverySuggestion;
        this.context = context;
    }

    @Override
    public String toString() {
        // recoverySuggestion and context are left out of the string form, so log lines show only
        // the code, the description and the reason.
        return "KTPluginError{code=" + code + ", description=" + description + ", failureReason=" + failureReason + "}";
    }
}
