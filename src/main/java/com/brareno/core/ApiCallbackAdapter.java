/*
 * An ApiCallback that ignores both outcomes; subclasses override only what they need.
 */
package com.brareno.core;

public class ApiCallbackAdapter<T> implements ApiCallback<T> {
    @Override
    public void onSuccess(T response) {
    }

    @Override
    public void onError(Throwable t) {
    }
}
