/*
 * Receives the outcome of LGCoreLite.login: a litmus state first, then either a login result or a
 * request to log in again.
 */
package com.linecorp.lgcorelite.listener;

import com.linecorp.lgcorelite.model.LGErrorResponse;
import com.linecorp.lgcorelite.model.LGLoginData;
import com.linecorp.lgcorelite.state.LGLitmusState;
import com.linecorp.lgcorelite.state.LGLoginState;

public interface LGCoreLiteListener {
    void onLitmusState(LGLitmusState state);

    void onLoginResult(LGLoginState state, LGLoginData data, LGErrorResponse err);

    void onRetryLogin();
}
