/*
 * Forwards user-list results from the social graph listener to native code for four callbacks: my
 * friends, profiles, game friends and non-game friends. The my-profile, auth-check and
 * send-message callbacks have empty bodies. Each handled callback posts a Runnable to the
 * activity's UI thread. That Runnable hands the stored id, a success flag computed against NONE's
 * code, the code, the message and the Users to a static native method. Only the non-game friends
 * path uses nativeCall2, which also carries extra0, and it checks for a non-zero id rather than a
 * positive one.
 */
package com.linecorp.lgcorelite.interop;

import android.util.Log;

import com.linecorp.lgcorelite.enums.LGCoreLiteError;
import com.linecorp.lgcorelite.listener.LGCoreLiteSocialGraphListener;
import com.linecorp.lgcorelite.util.LGResourceUtil;

import jp.line.android.sdk.model.Profile;
import jp.line.android.sdk.model.Users;

public class GetUsersCallbackProxy implements LGCoreLiteSocialGraphListener {
    public GetUsersCallbackProxy(long id) {
        super();
        this.id = id;
    }

    /**
     * This constructor also sets extra0, which only the non-game friends path reads; with the
     * one-argument constructor extra0 stays 0.
     */
    public GetUsersCallbackProxy(long id, long extra0) {
        super();
        this.id = id;
        this.extra0 = extra0;
    }

    @Override
    public void onGetMyFriendsAsyncComplete(final int code, final String errMsg, final Users friendsList){
        // Only a positive id is forwarded; a zero or negative id drops the result without posting
        // anything.
        if (this.id > 0) {
            LGResourceUtil.getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            nativeCall(id, LGCoreLiteError.NONE.getCode() == code, code, errMsg, friendsList);
                        }
                    }
            );
        }
    }

    @Override
    public void onGetProfilesAsyncComplete(final int code, final String errMsg, final Users list){
        if (this.id > 0) {
            LGResourceUtil.getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            nativeCall(id, LGCoreLiteError.NONE.getCode() == code, code, errMsg, list);
                        }
                    }
            );
        }
    }

    @Override
    public void onGetMyProfileAsyncComplete(final int code, final String errMsg, final Profile myProfile){
    }

    @Override
    public void onIsAuthValidAsyncComplete(final int code, final String errMsg, final boolean valid){
    }

    @Override
    public void onSendMessageAsyncComplete(final int code, final String errMsg){
    }

    @Override
    public void onGetMyGameFriendsAsyncComplete(final int code, final String errMsg, final Users friendsList) {
        if (this.id > 0) {
            LGResourceUtil.getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            nativeCall(id, LGCoreLiteError.NONE.getCode() == code, code, errMsg, friendsList);
                        }
                    }
            );
        }
    }

    @Override
    public void onGetMyNonGameFriendsAsyncComplete(final int code, final String errMsg, final Users friendsList) {
        Log.d("LGCoreLiteInterop", "onGetMyNonGameFriendsAsyncComplete is called");

        // Unlike the other handlers, any non-zero id passes here, so an id of -5 would still reach
        // nativeCall2.
        if (id != 0) {
            LGResourceUtil.getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            nativeCall2(id, extra0, LGCoreLiteError.NONE.getCode() == code, code, errMsg, friendsList);
                        }
                    }
            );
        }
    }

    /**
     * Both natives are static, so the native side learns which request finished only from the id
     * argument and, for nativeCall2, from extra0.
     */
    private static native void nativeCall(long id, boolean isSuccess, int code, String errMsg, Users list);

    private static native void nativeCall2(long id, long extra0, boolean isSuccess, int code, String errMsg, Users list);

    private long id = 0;
    private long extra0 = 0;
}
