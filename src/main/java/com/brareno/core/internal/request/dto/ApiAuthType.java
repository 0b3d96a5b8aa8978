package com.brareno.core.internal.request.dto;

/**
 * What a request carries to authenticate: nothing, the app's headers, the member's access token, or both.
 */
public enum ApiAuthType {
    NO_AUTH, APP_AUTH, TOKEN_AUTH, TOKEN_APP_AUTH
}
