package com.brareno.core.exception;

import com.brareno.core.model.ErrorCode;

/**
 * The API server refused a request: its result code, the code's name and the server's message.
 */
public class ApiFailException extends Exception {
    private static final long serialVersionUID = 1L;

    public final String resultCode;
    private final String errorMessageDetail;

    public ApiFailException(ErrorCode errorCode) {
        this(errorCode.code, errorCode.name(), null, null);
    }

    public ApiFailException(String resultCode, String name, Throwable cause, String errorMessageDetail) {
        super(name, cause);
        this.resultCode = resultCode;
        this.errorMessageDetail = errorMessageDetail;
    }

    public String getErrorMessageDetail() {
        return errorMessageDetail;
    }
}
