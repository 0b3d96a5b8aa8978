/* Stand-in for the social SDK (a sign-in and social service of the library's maker, not served by any registry): only the members the project calls. */
package jp.line.android.sdk.model;

public class AccessToken {
    public final String mid;
    public final String accessToken;

    public AccessToken(String mid, String accessToken) {
        this.mid = mid;
        this.accessToken = accessToken;
    }
}
