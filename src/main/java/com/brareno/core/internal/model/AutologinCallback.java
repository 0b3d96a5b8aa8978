/*
 * Receives an automatic login's outcome: the member on success or when adult authentication is
 * needed, or a Throwable on failure.
 */
package com.brareno.core.internal.model;

import com.brareno.core.model.Member;

public interface AutologinCallback {
    void onLoginSuccess(Member me);

    void onFail(Throwable t);

    void onAdultAuthRequired(Member me);
}
