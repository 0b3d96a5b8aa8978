package com.brareno.core;

/**
 * Receives a request's outcome as the JSON message that JSONManager composes.
 */
public interface PPCallback {
    void onSuccess(String result);

    void onError(String error);
}
