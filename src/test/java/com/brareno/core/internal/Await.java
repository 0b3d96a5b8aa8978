package com.brareno.core.internal;

import android.os.Looper;

import com.brareno.core.ApiCallback;

import static org.robolectric.Shadows.shadowOf;

/** An ApiCallback whose get() runs the main looper until the answer is there, for at most five seconds. */
public class Await<T> implements ApiCallback<T> {
    private volatile T value;
    private volatile Throwable error;
    private volatile boolean done;

    @Override
    public void onSuccess(T response) {
        value = response;
        done = true;
    }

    @Override
    public void onError(Throwable t) {
        error = t;
        done = true;
    }

    public T get() throws Throwable {
        for (int i = 0; i < 500 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (error != null) {
            throw error;
        }
        return value;
    }
}
