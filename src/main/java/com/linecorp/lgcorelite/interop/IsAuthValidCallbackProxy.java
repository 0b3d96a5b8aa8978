/*
 * Passes the result of an auth-validity check from the social graph listener to native code;
 * onIsAuthValidAsyncComplete is the only callback with a body. When the stored id is non-zero, it
 * posts a Runnable to the activity's UI thread. That Runnable passes the id, extra0, a success
 * flag, the code, the message and the validity boolean to the static native method.
 */
package com.linecorp.lgcorelite.interop;

import android.util.Log;

import com.linecorp.lgcorelite.enums.LGCoreLiteError;
import com.linecorp.lgcorelite.listener.LGCoreLiteSocialGraphListener;
import com.linecorp.lgcorelite.util.LGResourceUtil;

import jp.line.android.sdk.model.Profile;
import jp.line.android.sdk.model.Users;

public class IsAuthValidCallbackProxy implements LGCoreLiteSocialGraphListener {
    /**
     * Both values are required because the native call always sends extra0 alongside id.
     */
    public IsAuthValidCallbackProxy(long id, long extra0) {
        super();
        this.id = id;
        this.extra0 = extra0;
    }
    @Override
    public void onGetMyFriendsAsyncComplete(final int code, final String errMsg, final Users myFriends){
    }

    @Override
    public void onGetProfilesAsyncComplete(int code, String errMsg, Users users) {

    }

    @Override
    public void onGetMyProfileAsyncComplete(final int code, final String errMsg, final Profile myProfile){
    }

    @Override
    public void onIsAuthValidAsyncComplete(final int code, final String errMsg, final boolean valid){
        Log.d("LGCoreLiteInterop", "onIsAuthValidAsyncComplete called");

        // Any non-zero id is forwarded, so negative ids reach native code as well; only 0
        // suppresses the call.
        if (this.id != 0) {
            LGResourceUtil.getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // isSuccess and valid are separate values: a call can finish with code
                            // 0, and so isSuccess true, while still reporting valid as false.
                            nativeCall(id, extra0, LGCoreLiteError.NONE.getCode() == code, code, errMsg, valid);
                        }
                    }
            );
        }
    }

    @Override
    public void onSendMessageAsyncComplete(final int code, final String errMsg){
    }

    @Override
    public void onGetMyGameFriendsAsyncComplete(int code, String errMsg, Users users) {

    }

    @Override
    public void onGetMyNonGameFriendsAsyncComplete(int code, String errMsg, Users users) {

    }

    private static native void nativeCall(long id, long extra0, boolean isSuccess, int code, String errMsg, boolean isValid);

    private long id = 0;
    private long extra0 = 0;

}
