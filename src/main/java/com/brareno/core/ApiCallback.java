/*
 * One request's outcome: onSuccess with the parsed result, or onError with its failure.
 */
package com.brareno.core;

public interface ApiCallback<T> {
    void onSuccess(T response);

    void onError(Throwable t);
}
