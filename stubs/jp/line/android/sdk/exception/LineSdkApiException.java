/* Stand-in for the social SDK (a sign-in and social service of the library's maker, not served by any registry): only the members the project calls. */
package jp.line.android.sdk.exception;

public class LineSdkApiException extends Exception {
    public final LineSdkApiError apiError;
    public final int httpStatusCode;
    /** The server's error body, or null when it sent none. */
    public final LineSdkApiServerError serverError;

    public LineSdkApiException(LineSdkApiError apiError, int httpStatusCode, LineSdkApiServerError serverError) {
        super(apiError + " (HTTP " + httpStatusCode + ")");
        this.apiError = apiError;
        this.httpStatusCode = httpStatusCode;
        this.serverError = serverError;
    }

    /** The server refuses an expired token with 401. */
    public boolean isAccessTokenExpired() {
        return httpStatusCode == 401;
    }
}
