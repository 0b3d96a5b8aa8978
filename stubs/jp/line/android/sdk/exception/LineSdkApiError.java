/* Stand-in for the social SDK (a sign-in and social service of the library's maker, not served by any registry): only the members the project calls. */
package jp.line.android.sdk.exception;

public enum LineSdkApiError {
    NOT_FOUND_ACCESS_TOKEN, SERVER_ERROR, ILLEGAL_RESPONSE, UNKNOWN
}
