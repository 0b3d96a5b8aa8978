package com.brareno.core.exception;

import org.apache.http.StatusLine;

import java.io.IOException;

/**
 * An HTTP answer other than success, or a connection that could not be made (408).
 */
public class RequestFailException extends IOException {
    private static final long serialVersionUID = 1L;

    public final StatusLine statusLine;

    public RequestFailException(StatusLine statusLine) {
        super(statusLine.toString());
        this.statusLine = statusLine;
    }
}
