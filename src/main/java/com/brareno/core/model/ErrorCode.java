package com.brareno.core.model;

/**
 * Result codes of the API server and of the SDK's own checks.
 */
public enum ErrorCode {
    API_ERR_AUTH_ACCESS_TOKEN("1001"),
    API_ERR_AUTH_MEMBER("1002"),
    API_ERR_AUTH_SSN_PROVIDER_FAULT("1003"),
    API_ERR_CONDITION("2001"),
    API_ERR_NEED_PERSON_CERT("3001"),
    API_ERR_PAY_LIMIT_EXCEED("3002"),
    API_ERR_PAY_NOT_FIRST("3003"),
    API_ERR_PAY_PPSVR_INTERNAL_ERROR("3004"),
    API_ERR_PAY_USER_CANCEL("3005");

    public final String code;

    ErrorCode(String code) {
        this.code = code;
    }
}
