/*
 * Mutable result record that starts at result 0 with an empty message; fillInfo writes both into a
 * caller's map as strings.
 */
package com.ralbeFen;

import java.util.HashMap;

/**
 * Result of a social call: 1 for success, 2 for cancel, 0 for error, with a message. fillInfo
 * hands it to callers as a string map ("result", "message"); subclasses add their fields.
 */
public class SocialResult {
    private int result = 0;
    private String message = "";

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Overwrites any existing "result" and "message" keys; a result of 1 is stored as the string
     * "1".
     */
    public void fillInfo(HashMap<String, String> info) {
        info.put("result", String.valueOf(result));
        info.put("message", message);
    }
}
