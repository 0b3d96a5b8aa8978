package com.brareno.core.exception;

public class PPException extends Exception {
    private static final long serialVersionUID = 1L;

    public PPException(String message) {
        super(message);
    }
}
