/* Stand-in for the social SDK (a sign-in and social service of the library's maker, not served by any registry): only the members the project calls. */
package jp.line.android.sdk;

import jp.line.android.sdk.api.ApiClient;
import jp.line.android.sdk.login.AuthManager;

public class LineSdkContext {
    private final AuthManager authManager = new AuthManager();
    private final ApiClient apiClient = new ApiClient(authManager);

    public ApiClient getApiClient() {
        return apiClient;
    }

    public AuthManager getAuthManager() {
        return authManager;
    }
}
