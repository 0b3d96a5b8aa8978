/*
 * Outcome of a login as passed to LGCoreLiteListener.onLoginResult, each with a fixed int code.
 */
package com.linecorp.lgcorelite.state;

public enum LGLoginState {
    SUCCESS(0),
    FAIL(1),
    CANCEL(2);

    private final int code;

    LGLoginState(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
