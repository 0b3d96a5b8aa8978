/*
 * Passes the result of a my-profile fetch from the social graph listener to native code; every
 * other callback has an empty body. The proxy keeps the id given at construction and, when that id
 * is positive, posts a Runnable to the activity's UI thread. That Runnable passes the id, a
 * success flag, the raw code, the message and the Profile to the static native method.
 */
package com.linecorp.lgcorelite.interop;

import com.linecorp.lgcorelite.enums.LGCoreLiteError;
import com.linecorp.lgcorelite.listener.LGCoreLiteSocialGraphListener;
import com.linecorp.lgcorelite.util.LGResourceUtil;

import jp.line.android.sdk.model.Profile;
import jp.line.android.sdk.model.Users;

public class GetUserProfileCallbackProxy implements LGCoreLiteSocialGraphListener {
    public GetUserProfileCallbackProxy(long id) {
        super();
        this.id = id;
    }
    @Override
    public void onGetMyFriendsAsyncComplete(final int code, final String errMsg, final Users myFriends){
    }

    @Override
    public void onGetMyProfileAsyncComplete(final int code, final String errMsg, final Profile myProfile){
        // A zero or negative id skips the hand-off entirely, so nothing is posted to the UI
        // thread.
        if (this.id > 0) {
            LGResourceUtil.getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Success is derived by comparing with NONE's code 0, so a code of 21
                            // gives isSuccess false while 21 itself is still passed through.
                            nativeCall(id, LGCoreLiteError.NONE.getCode() == code, code, errMsg, myProfile);
                        }
                    }
            );
        }
    }

    @Override
    public void onIsAuthValidAsyncComplete(final int code, final String errMsg, final boolean valid){
    }

    @Override
    public void onSendMessageAsyncComplete(final int code, final String errMsg){
    }

    @Override
    public void onGetProfilesAsyncComplete(int code, String errMsg, Users users) {

    }

    @Override
    public void onGetMyGameFriendsAsyncComplete(int code, String errMsg, Users users) {

    }

    @Override
    public void onGetMyNonGameFriendsAsyncComplete(int code, String errMsg, Users users) {

    }

    private static native void nativeCall(long id, boolean isSuccess, int code, String errMsg, Profile profile);
    private long id = 0;
}
