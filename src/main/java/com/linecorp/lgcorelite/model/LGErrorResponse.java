/*
 * Immutable pair of code and message that LGCoreLite builds for both successful and failed
 * results.
 */
package com.linecorp.lgcorelite.model;

public class LGErrorResponse {
    private final int code;
    private final String msg;

    public LGErrorResponse(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int code() {
        return this.code;
    }

    public String msg() {
        return this.msg;
    }
}
