package com.brareno.core.exception;

import com.brareno.core.model.ErrorCode;

/**
 * A purchase that the SDK ends before the store is reached.
 */
public class MarketFailException extends ApiFailException {
    private static final long serialVersionUID = 1L;

    public MarketFailException(ErrorCode errorCode) {
        super(errorCode);
    }
}
