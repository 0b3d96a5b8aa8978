/* Stand-in for the social SDK (a sign-in and social service of the library's maker, not served by any registry): only the members the project calls. */
package jp.line.android.sdk.exception;

public class LineSdkApiServerError {
    public final int statusCode;
    public final String statusMessage;

    public LineSdkApiServerError(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }
}
