/*
 * Turns the SDK's auth manager and API client results into calls on the listener each operation is
 * given. Every path maps its ApiRequestFuture to an int code and message through errorOf. When
 * errorOf sees an expired token, it also logs the SDK out. Profile, profile-list, auth-check and
 * message calls report from the SDK's own completion callback. The friend lists instead run a
 * blocking batch task on APITasks' executor and then hop to the UI thread of the activity
 * LGResourceUtil returns.
 */
package com.linecorp.lgcorelite;

import com.linecorp.game.commons.android.Log;
import com.linecorp.lgcorelite.enums.LGCoreLiteError;
import com.linecorp.lgcorelite.enums.LGCoreLiteErrorMsg;
import com.linecorp.lgcorelite.listener.LGCoreLiteListener;
import com.linecorp.lgcorelite.listener.LGCoreLiteSocialGraphListener;
import com.linecorp.lgcorelite.model.LGErrorResponse;
import com.linecorp.lgcorelite.model.LGLoginData;
import com.linecorp.lgcorelite.state.LGLitmusState;
import com.linecorp.lgcorelite.state.LGLoginState;
import com.linecorp.lgcorelite.util.LGResourceUtil;

import java.util.ArrayList;
import java.util.List;

import jp.line.android.sdk.LineSdkContext;
import jp.line.android.sdk.api.ApiRequestFuture;
import jp.line.android.sdk.api.ApiRequestFutureListener;
import jp.line.android.sdk.api.FutureStatus;
import jp.line.android.sdk.exception.LineSdkApiError;
import jp.line.android.sdk.exception.LineSdkApiException;
import jp.line.android.sdk.model.AccessToken;
import jp.line.android.sdk.model.Profile;
import jp.line.android.sdk.model.User;
import jp.line.android.sdk.model.Users;

/**
 * The core's entry that native code calls. Each operation reports to the listener it is given.
 */
public class LGCoreLite {

    private static final String TAG = "LGCoreLite";

    /**
     * Lets runBatch stay shared by the friend-list calls: each caller supplies which listener
     * method receives the code, message and users.
     */
    private interface UsersResult {
        void report(int code, String errMsg, Users users);
    }

    /**
     * Source of both the auth manager and the API client; every request, and the logout inside
     * errorOf, goes through it.
     */
    private final LineSdkContext mLineSdkContext;

    public LGCoreLite(LineSdkContext lineSdkContext) {
        mLineSdkContext = lineSdkContext;
    }

    /**
     * Reports LOGIN to the listener first, then reads the login future's status at once rather
     * than through a completion listener. CANCELED gives CANCEL with the LOGIN_CANCEL code.
     * SUCCESS fetches the profile the same way and gives either SUCCESS with mid, display name and
     * token, or FAIL with LOGIN_PROFILE_ERROR. Any other status goes through errorOf.
     */
    public void login(final LGCoreLiteListener listener) {
        listener.onLitmusState(LGLitmusState.LOGIN);

        ApiRequestFuture<AccessToken> tokenFuture = mLineSdkContext.getAuthManager().login();
        if (tokenFuture.getStatus() == FutureStatus.CANCELED) {
            listener.onLoginResult(LGLoginState.CANCEL, null, new LGErrorResponse(LGCoreLiteError.LOGIN_CANCEL.getCode(), "Login canceled."));
            return;
        }
        if (tokenFuture.getStatus() == FutureStatus.SUCCESS) {
            final AccessToken token = tokenFuture.getResponseObject();
            // Passing null registers no completion callback, so the status below is read straight
            // from the returned future.
            ApiRequestFuture<Profile> profileFuture = mLineSdkContext.getApiClient().getMyProfile(null);
            if (profileFuture.getStatus() == FutureStatus.SUCCESS) {
                LGLoginData data = new LGLoginData(token.mid, profileFuture.getResponseObject().displayName, token.accessToken);
                listener.onLoginResult(LGLoginState.SUCCESS, data, null);
                return;
            }
            Log.e(TAG, "Failed to get the profile after login:" + profileFuture);
            // The code is LOGIN_PROFILE_ERROR whatever errorOf found; only errorOf's message is
            // kept.
            listener.onLoginResult(LGLoginState.FAIL, null, new LGErrorResponse(LGCoreLiteError.LOGIN_PROFILE_ERROR.getCode(), errorOf(profileFuture).msg()));
            return;
        }

        // An expired token has already been logged out inside errorOf, so the listener is asked to
        // retry login instead of getting FAIL; every other error code is reported as FAIL with its
        // message.
        LGErrorResponse err = errorOf(tokenFuture);
        if (err.code() == LGCoreLiteError.EXPIRED_ACCESS_TOKEN.getCode()) {
            listener.onRetryLogin();
        } else {
            listener.onLoginResult(LGLoginState.FAIL, null, err);
        }
    }

    /**
     * Runs the friend batch off the calling thread and reports through
     * onGetMyFriendsAsyncComplete; on failure the users argument is an empty Users rather than
     * null.
     */
    public void getMyFriends(final LGCoreLiteSocialGraphListener listener) {
        runBatch(new APITasks.GetMyFriendBatchTask(mLineSdkContext, listener), new UsersResult() {
            @Override
            public void report(int code, String errMsg, Users users) {
                listener.onGetMyFriendsAsyncComplete(code, errMsg, users);
            }
        });
    }

    /**
     * Same flow as getMyFriends, with the game-friend batch task and
     * onGetMyGameFriendsAsyncComplete.
     */
    public void getMyGameFriends(final LGCoreLiteSocialGraphListener listener) {
        runBatch(new APITasks.GetMyGameFriendBatchTask(mLineSdkContext, listener), new UsersResult() {
            @Override
            public void report(int code, String errMsg, Users users) {
                listener.onGetMyGameFriendsAsyncComplete(code, errMsg, users);
            }
        });
    }

    /**
     * No runBatch wrapping here: fresh friend and game-friend tasks are given to
     * GetNonGameFriendBatchTask together with the listener, so no UsersResult or UI-thread hop
     * from this class is involved.
     */
    public void getMyNonGameFriends(LGCoreLiteSocialGraphListener listener) {
        APITasks.getAPITaskExecutor().execute(new APITasks.GetNonGameFriendBatchTask(mLineSdkContext,
                new APITasks.GetMyFriendBatchTask(mLineSdkContext, listener),
                new APITasks.GetMyGameFriendBatchTask(mLineSdkContext, listener), listener));
    }

    /**
     * On success the code is NONE with an empty message, otherwise errorOf's code and message; the
     * profile passed is whatever the future holds.
     */
    public void getMyProfile(final LGCoreLiteSocialGraphListener listener) {
        mLineSdkContext.getApiClient().getMyProfile(new ApiRequestFutureListener<Profile>() {
            @Override
            public void requestComplete(ApiRequestFuture<Profile> future) {
                LGErrorResponse err = errorOf(future);
                listener.onGetMyProfileAsyncComplete(err.code(), err.msg(), future.getResponseObject());
            }
        });
    }

    /**
     * usersOf replaces a null response with an empty Users, so onGetProfilesAsyncComplete is never
     * handed null users.
     */
    public void getProfiles(List<String> mids, final LGCoreLiteSocialGraphListener listener) {
        mLineSdkContext.getApiClient().getProfiles(mids, new ApiRequestFutureListener<Users>() {
            @Override
            public void requestComplete(ApiRequestFuture<Users> future) {
                LGErrorResponse err = errorOf(future);
                listener.onGetProfilesAsyncComplete(err.code(), err.msg(), usersOf(future));
            }
        });
    }

    /**
     * Probes validity by fetching the caller's own profile: valid is true only for a SUCCESS
     * status. An expired token found here also triggers the logout inside errorOf.
     */
    public void isAuthValid(final LGCoreLiteSocialGraphListener listener) {
        mLineSdkContext.getApiClient().getMyProfile(new ApiRequestFutureListener<Profile>() {
            @Override
            public void requestComplete(ApiRequestFuture<Profile> future) {
                LGErrorResponse err = errorOf(future);
                listener.onIsAuthValidAsyncComplete(err.code(), err.msg(), future.getStatus() == FutureStatus.SUCCESS);
            }
        });
    }

    public void sendMessage(String mid, String text, final LGCoreLiteSocialGraphListener listener) {
        mLineSdkContext.getApiClient().sendMessage(mid, text, new ApiRequestFutureListener<String>() {
            @Override
            public void requestComplete(ApiRequestFuture<String> future) {
                LGErrorResponse err = errorOf(future);
                listener.onSendMessageAsyncComplete(err.code(), err.msg());
            }
        });
    }

    /**
     * task.run() blocks the executor thread, and the result is read only after it returns, on the
     * activity's UI thread, so listeners are called there. Example: a task with no users and no
     * failed future reports UNKNOWN, the unknown-error message and Users(0, 0, 0, 0, empty list).
     */
    private void runBatch(final APITasks.GetMyFriendBatchTask task, final UsersResult result) {
        APITasks.getAPITaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                task.run();
                LGResourceUtil.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Users users = task.getReturnUsers();
                        if (users != null) {
                            result.report(LGCoreLiteError.NONE.getCode(), LGCoreLiteErrorMsg.NONE.getMsg(), users);
                        } else {
                            // A failed future, when the task kept one, supplies code and message;
                            // without one there is no cause to map and UNKNOWN is used.
                            LGErrorResponse err = task.getFailedFuture() != null ? errorOf(task.getFailedFuture())
                                    : new LGErrorResponse(LGCoreLiteError.UNKNOWN.getCode(), LGCoreLiteErrorMsg.UNKNOWN_ERROR.getMsg());
                            result.report(err.code(), err.msg(), new Users(0, 0, 0, 0, new ArrayList<User>()));
                        }
                    }
                });
            }
        });
    }

    /**
     * A zero-count empty Users stands in for a null response, the same value runBatch reports on
     * failure.
     */
    private static Users usersOf(ApiRequestFuture<Users> future) {
        Users users = future.getResponseObject();
        return users != null ? users : new Users(0, 0, 0, 0, new ArrayList<User>());
    }

    /**
     * The result of a done future as the APITasks rules give it: an expired token logs out.
     */
    private LGErrorResponse errorOf(ApiRequestFuture<?> future) {
        // Success is checked first, so a future's cause is examined only when it did not succeed.
        if (future.getStatus() == FutureStatus.SUCCESS) {
            return new LGErrorResponse(LGCoreLiteError.NONE.getCode(), LGCoreLiteErrorMsg.NONE.getMsg());
        }
        // Only SDK API exceptions are mapped to specific codes; any other cause, or none at all,
        // falls through to UNKNOWN.
        if (future.getCause() instanceof LineSdkApiException) {
            LineSdkApiException apiException = (LineSdkApiException) future.getCause();
            // Checked before NOT_FOUND_ACCESS_TOKEN. The logout here is why login turns this code
            // into onRetryLogin.
            if (apiException.isAccessTokenExpired()) {
                Log.e(TAG, "The access token was already expired. Logging out.");
                mLineSdkContext.getAuthManager().logout();
                return new LGErrorResponse(LGCoreLiteError.EXPIRED_ACCESS_TOKEN.getCode(), LGCoreLiteErrorMsg.EXPIRED_ACCESSTOKEN.getMsg());
            }
            if (apiException.apiError == LineSdkApiError.NOT_FOUND_ACCESS_TOKEN) {
                return new LGErrorResponse(LGCoreLiteError.NOT_EXIST_ACCESS_TOKEN.getCode(), LGCoreLiteErrorMsg.NOT_EXIST_ACCESSTOKEN.getMsg());
            }
            // Prefers the server's status message and falls back to the exception's own message;
            // either way the code is CHANNEL_API_FAIL.
            String msg = apiException.serverError != null ? apiException.serverError.statusMessage : apiException.getMessage();
            return new LGErrorResponse(LGCoreLiteError.CHANNEL_API_FAIL.getCode(), msg);
        }
        return new LGErrorResponse(LGCoreLiteError.UNKNOWN.getCode(), LGCoreLiteErrorMsg.UNKNOWN_ERROR.getMsg());
    }
}
