/* Stand-in for the social SDK (a sign-in and social service of the library's maker, not served by any registry): only the members the project calls. */
package jp.line.android.sdk.api;

public enum FutureStatus {
    PROCESSING, SUCCESS, FAILED, CANCELED
}
