/*
 * Passes a send-message result from the social graph listener to native code; only
 * onSendMessageAsyncComplete has a body. With a positive stored id, it posts a Runnable to the
 * activity's UI thread. That Runnable gives the native method the id, a success flag, the code and
 * the message, with no payload.
 */
package com.linecorp.lgcorelite.interop;

import com.linecorp.lgcorelite.enums.LGCoreLiteError;
import com.linecorp.lgcorelite.listener.LGCoreLiteSocialGraphListener;
import com.linecorp.lgcorelite.util.LGResourceUtil;

import jp.line.android.sdk.model.Profile;
import jp.line.android.sdk.model.Users;

public class SendMessageCallbackProxy implements LGCoreLiteSocialGraphListener {
    public SendMessageCallbackProxy(long id) {
        super();
        this.id = id;
    }
    @Override
    public void onGetMyFriendsAsyncComplete(final int code, final String errMsg, final Users myFriends){
    }

    @Override
    public void onGetMyProfileAsyncComplete(final int code, final String errMsg, final Profile myProfile){
    }

    @Override
    public void onIsAuthValidAsyncComplete(final int code, final String errMsg, final boolean valid){
    }

    @Override
    public void onSendMessageAsyncComplete(final int code, final String errMsg){
        // An id of zero or below skips the post, so no native call happens for that send.
        if (this.id > 0) {
            LGResourceUtil.getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The parameters are final so the anonymous Runnable can capture them;
                            // a code of 0 sets isSuccess true, while any other code, such as 31,
                            // sets it false.
                            nativeCall(id, LGCoreLiteError.NONE.getCode() == code, code, errMsg);
                        }
                    }
            );
        }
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

    private static native void nativeCall(long id, boolean isSuccess, int code, String errMsg);
    private long id = 0;
}
