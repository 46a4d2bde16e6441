// Stand-in for Google Play in-app billing v3's IabResult (the sample helper copied into the agent's
// package): a response code and its message. Only the members the agent calls.
package com.lanreLio.PayAgents.util;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // The message is kept as given; the library's IabResult appends the response's
        // description.
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
