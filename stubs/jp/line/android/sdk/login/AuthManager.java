/* Stand-in for the social SDK (a sign-in and social service of the library's maker, not served by any registry): only the members the project calls. */
package jp.line.android.sdk.login;

import java.util.UUID;

import jp.line.android.sdk.api.ApiRequestFuture;
import jp.line.android.sdk.api.FutureStatus;
import jp.line.android.sdk.exception.LineSdkApiError;
import jp.line.android.sdk.exception.LineSdkApiException;
import jp.line.android.sdk.model.AccessToken;
import jp.line.android.sdk.model.User;

public class AuthManager {
    /** The account that the sign-in page signs in; null: the user cancels it. */
    public User account;
    /** When set, every call fails with it (an expired token, a server error). */
    public LineSdkApiException failure;

    private String accessToken;

    public ApiRequestFuture<AccessToken> login() {
        if (failure != null) {
            return new ApiRequestFuture<AccessToken>(FutureStatus.FAILED, null, failure, null);
        }
        if (account == null) {
            return new ApiRequestFuture<AccessToken>(FutureStatus.CANCELED, null, null, null);
        }
        accessToken = UUID.randomUUID().toString();
        return new ApiRequestFuture<AccessToken>(FutureStatus.SUCCESS, new AccessToken(account.mid, accessToken), null, null);
    }

    public void logout() {
        accessToken = null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** Why a call made now fails, or null. */
    public LineSdkApiException check() {
        if (accessToken == null) {
            return new LineSdkApiException(LineSdkApiError.NOT_FOUND_ACCESS_TOKEN, 0, null);
        }
        return failure;
    }
}
