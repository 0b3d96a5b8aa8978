/*
 * Implements the SDK's main listener by passing the litmus state, login results and retry requests
 * to native code. Each callback posts a Runnable to the activity's UI thread, so the native
 * handlers run there. Java objects are reduced to ints or strings before crossing, except the
 * login data, which is passed as an object.
 */
package com.linecorp.lgcorelite.interop;

import com.linecorp.lgcorelite.listener.LGCoreLiteListener;
import com.linecorp.lgcorelite.model.LGErrorResponse;
import com.linecorp.lgcorelite.model.LGLoginData;
import com.linecorp.lgcorelite.state.LGLitmusState;
import com.linecorp.lgcorelite.state.LGLoginState;
import com.linecorp.lgcorelite.util.LGResourceUtil;

public class LGCoreLiteDelegateProxy implements LGCoreLiteListener {

    @Override
    public void onLitmusState(final LGLitmusState state) {
        // state is read inside the Runnable without a null check, so callers must supply a
        // non-null state, or the failure occurs later on the UI thread.
        LGResourceUtil.getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        nativeOnLitmusState(state.getCode());
                    }
                }
        );
    }

    @Override
    public void onLoginResult(final LGLoginState state, final LGLoginData data, final LGErrorResponse err) {
        LGResourceUtil.getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // A null state is reported as FAIL's code, and a null error becomes code 0
                        // with a null message, so native code always receives an integer state and
                        // error code.
                        nativeOnLoginResult((state != null) ? state.getCode() : LGLoginState.FAIL.getCode(),
                                data,
                                (err != null) ? err.code() : 0,
                                (err != null) ? err.msg() : null);
                    }
                }
        );
    }

    @Override
    public void onRetryLogin() {
        // No arguments cross here; the post only moves the native retry handler onto the UI
        // thread.
        LGResourceUtil.getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        nativeOnRetryLogin();
                    }
                }
        );
    }

    private static native void nativeOnLitmusState(int state);
    private static native void nativeOnNoticeResult(boolean ret, int httpCode, String httpMsg, int errCode, String errMsg);
    private static native void nativeOnLoginResult(int state, LGLoginData data, int errCode, String errMsg);
    private static native void nativeOnRetryLogin();
}
