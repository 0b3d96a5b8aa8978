/* Stand-in for the social SDK (a sign-in and social service of the library's maker, not served by any registry): only the members the project calls. */
package jp.line.android.sdk.model;

import java.util.List;

public class Users {
    public final int total;
    public final List<User> userList;

    public Users(int total, int start, int count, int display, List<User> userList) {
        this.total = total;
        this.userList = userList;
    }

    @Override
    public String toString() {
        return userList.toString();
    }
}
