/*
 * Single-method callback, so a lambda can implement it.
 */
package com.ralbeFen;

/**
 * Receives the result of a social agent's asynchronous call (login, share, user info).
 */
public interface SocialCallback {
    void onResult(SocialResult result);
}
