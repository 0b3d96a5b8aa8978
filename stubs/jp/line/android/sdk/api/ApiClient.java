/* Stand-in for the social SDK (a sign-in and social service of the library's maker, not served by any registry): only the members the project calls. */
package jp.line.android.sdk.api;

import java.util.ArrayList;
import java.util.List;

import jp.line.android.sdk.login.AuthManager;
import jp.line.android.sdk.model.Profile;
import jp.line.android.sdk.model.User;
import jp.line.android.sdk.model.Users;

/** Answers from the lists given to it, for the account signed in through the AuthManager. */
public class ApiClient {
    public final List<User> friends = new ArrayList<User>();
    public final List<User> sameChannelFriends = new ArrayList<User>();
    /** Each sent message as "mid: text". */
    public final List<String> sentMessages = new ArrayList<String>();

    private final AuthManager authManager;

    public ApiClient(AuthManager authManager) {
        this.authManager = authManager;
    }

    public ApiRequestFuture<Users> getFriends(int start, int count, ApiRequestFutureListener<Users> listener) {
        return page(friends, start, count, listener);
    }

    public ApiRequestFuture<Users> getSameChannelFriend(int start, int count, ApiRequestFutureListener<Users> listener) {
        return page(sameChannelFriends, start, count, listener);
    }

    public ApiRequestFuture<Profile> getMyProfile(ApiRequestFutureListener<Profile> listener) {
        User me = authManager.account;
        return answer(new Profile(me.mid, me.displayName), listener);
    }

    public ApiRequestFuture<Users> getProfiles(List<String> mids, ApiRequestFutureListener<Users> listener) {
        List<User> found = new ArrayList<User>();
        for (User user : friends) {
            if (mids.contains(user.mid)) {
                found.add(user);
            }
        }
        return answer(new Users(found.size(), 1, found.size(), found.size(), found), listener);
    }

    public ApiRequestFuture<String> sendMessage(String mid, String text, ApiRequestFutureListener<String> listener) {
        ApiRequestFuture<String> future = answer(mid, null);
        if (future.getStatus() == FutureStatus.SUCCESS) {
            sentMessages.add(mid + ": " + text);
        }
        if (listener != null) {
            listener.requestComplete(future);
        }
        return future;
    }

    /** start is 1-based. */
    private ApiRequestFuture<Users> page(List<User> all, int start, int count, ApiRequestFutureListener<Users> listener) {
        int from = Math.min(start - 1, all.size());
        List<User> page = new ArrayList<User>(all.subList(from, Math.min(from + count, all.size())));
        return answer(new Users(all.size(), start, count, page.size(), page), listener);
    }

    /**
     * Answers from the lists held in memory and finishes every future before returning, calling
     * the listener from inside the ApiRequestFuture constructor; the real SDK sends the request
     * over the network and completes the future later.
     */
    private <T> ApiRequestFuture<T> answer(T response, ApiRequestFutureListener<T> listener) {
        Throwable cause = authManager.check();
        if (cause != null) {
            return new ApiRequestFuture<T>(FutureStatus.FAILED, null, cause, listener);
        }
        return new ApiRequestFuture<T>(FutureStatus.SUCCESS, response, null, listener);
    }
}
