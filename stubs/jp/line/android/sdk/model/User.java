/* Stand-in for the social SDK (a sign-in and social service of the library's maker, not served by any registry): only the members the project calls. */
package jp.line.android.sdk.model;

public class User {
    public final String mid;
    public final String displayName;

    public User(String mid, String displayName) {
        this.mid = mid;
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return mid + "(" + displayName + ")";
    }
}
