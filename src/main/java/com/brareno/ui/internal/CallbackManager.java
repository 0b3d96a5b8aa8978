/*
 * Holds at most one pending PPCallback per request kind, in one static map that the class lock
 * guards. Callers check inUse, store with put, and later collect with getAndRemove, which hands
 * the callback out only once. A second put for the same kind replaces the first.
 */
package com.brareno.ui.internal;

import com.brareno.core.PPCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * The callback of each pending request kind; a kind in use drops a second request.
 */
public class CallbackManager {
    public static final String LOGIN = "login";
    public static final String LOGOUT = "logout";
    public static final String SNS_OAUTH = "sns_oauth";
    public static final String SHARE_INVITATION = "share_invitation";
    public static final String SEND_INVITATION = "send_invitation";
    public static final String CHECK_TERM_AND_POLICY = "check_term_and_policy";
    public static final String OPEN_PROFILE = "open_profile";

    private static final Map<String, PPCallback> callbacks = new HashMap<String, PPCallback>();

    private CallbackManager() {}

    public static synchronized boolean inUse(String key) {
        return callbacks.containsKey(key);
    }

    public static synchronized void put(String key, PPCallback callback) {
        callbacks.put(key, callback);
    }

    public static synchronized PPCallback getAndRemove(String key) {
        // Returns null when nothing is pending. JSONManager then sends the result to the delegate
        // instead.
        return callbacks.remove(key);
    }
}
