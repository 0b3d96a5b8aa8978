/*
 * Builds every result and error as a JSONObject with code, message and any extra keys. There are
 * three entry points: a numeric code with a fixed message, a Throwable, or a single value. The
 * invoke methods pick the receiver. Login and logout take the callback stored in CallbackManager
 * and remove it, profile and export use the callback passed in, and the PPDelegate from PPImpl
 * gets the message only when there is no callback. Profile change, purchase failure and view close
 * always go to the delegate.
 */
package com.brareno.ui.internal;

import com.brareno.core.PPCallback;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Composes the JSON messages of results and errors ({"code", "message", extra fields or "value"}) and
 * hands each to the callback registered for it, or else to the main delegate.
 */
public class JSONManager {
    /** The user canceled. */
    public static final int CODE_CANCELED = 1;

    private JSONManager() {}

    private static String compose(int code, String message, Map<String, Object> extra) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", message);
            if (extra != null) {
                for (Map.Entry<String, Object> entry : extra.entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            // JSONObject.put rejects a null key or a non-finite number. That is rethrown unchecked
            // so callers need no try.
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }

    public static String composeDelegateMsg(int code, Map<String, Object> extra) {
        String message;
        // Only these four codes have their own message. Any other code, for example 404, gets
        // error.
        switch (code) {
            case 0:
                message = "success";
                break;
            case CODE_CANCELED:
                message = "canceled";
                break;
            case 500:
                message = "invalid request";
                break;
            case 900:
                message = "permission denied";
                break;
            default:
                message = "error";
        }
        return compose(code, message, extra);
    }

    /**
     * The server's result code and message for an ApiFailException, the HTTP status for a failed request,
     * else -1 and the error's text.
     */
    public static String composeDelegateMsg(Throwable t, Map<String, Object> extra) {
        // Kept for other errors. A null Throwable gives code -1 and the message text null.
        int code = -1;
        String message = String.valueOf(t);
        if (t instanceof ApiFailException) {
            ApiFailException e = (ApiFailException) t;
            try {
                // A null or non-numeric resultCode throws NumberFormatException, so the code stays
                // -1 while the server's message is still used.
                code = Integer.parseInt(e.resultCode);
            } catch (NumberFormatException ignore) {
            }
            // The detail wins only when it is non-empty. An empty detail falls back to getMessage.
            message = e.getErrorMessageDetail() != null && e.getErrorMessageDetail().length() > 0
                    ? e.getErrorMessageDetail() : e.getMessage();
        } else if (t instanceof RequestFailException) {
            // These codes skip the int overload's fixed messages: a 503 keeps its own reason
            // phrase.
            code = ((RequestFailException) t).statusLine.getStatusCode();
            message = ((RequestFailException) t).statusLine.getReasonPhrase();
        }
        return compose(code, message, extra);
    }

    /** A value that is JSON text goes in as JSON. */
    public static String composeDelegateMsgWithValue(int code, String value) {
        Object parsed = value;
        // Only text starting with a brace or bracket is parsed. "true" or "12" stays a string, and
        // leading spaces prevent parsing.
        if (value != null && (value.startsWith("{") || value.startsWith("["))) {
            try {
                // On malformed JSON the catch keeps the raw string as the value.
                parsed = new JSONTokener(value).nextValue();
            } catch (JSONException ignore) {
            }
        }
        // A null value is dropped by JSONObject.put, so the message then has no value key.
        return composeDelegateMsg(code, Util.newMap("value", parsed));
    }

    private static PPDelegate delegate() {
        return ((PPImpl) PPImpl.getInstanceIfValid()).getDelegate();
    }

    public static void invokeOnLogin() {
        String msg = composeDelegateMsgWithValue(0, PPCore.getInstance().getJsonLoginResult());
        // Removing the callback makes it fire once. The next login result goes to the delegate
        // unless a new callback is put.
        PPCallback callback = CallbackManager.getAndRemove(CallbackManager.LOGIN);
        if (callback != null) {
            callback.onSuccess(msg);
        } else {
            delegate().onLogin(msg);
        }
    }

    public static void invokeOnLoginFail(Throwable t) {
        // A thrown error and a ready message end in the same routing.
        invokeOnLoginFail(composeDelegateMsg(t, null));
    }

    public static void invokeOnLoginFail(String msg) {
        PPCallback callback = CallbackManager.getAndRemove(CallbackManager.LOGIN);
        if (callback != null) {
            callback.onError(msg);
        } else {
            delegate().onLoginFail(msg);
        }
    }

    public static void invokeOnLogout() {
        // Sends value as the string "true", not a boolean.
        String msg = composeDelegateMsgWithValue(0, "true");
        PPCallback callback = CallbackManager.getAndRemove(CallbackManager.LOGOUT);
        if (callback != null) {
            callback.onSuccess(msg);
        } else {
            delegate().onLogout(msg);
        }
    }

    public static void invokeOnLogoutFail(Throwable t) {
        String msg = composeDelegateMsg(t, null);
        PPCallback callback = CallbackManager.getAndRemove(CallbackManager.LOGOUT);
        if (callback != null) {
            callback.onError(msg);
        } else {
            delegate().onLogoutFail(msg);
        }
    }

    public static void invokeOnViewClose(int view) {
        // Sends plain decimal text, not a JSON message: view 3 gives "3".
        delegate().onViewClose(String.valueOf(view));
    }

    public static void invokeOnProfile(String type, String json, PPCallback callback) {
        String msg = composeDelegateMsgWithValue(0, json);
        if (callback != null) {
            callback.onSuccess(msg);
        } else {
            delegate().onProfile(msg);
        }
    }

    public static void invokeOnProfileFail(String type, boolean canceled, Throwable e, PPCallback callback) {
        Map<String, Object> extra = Util.newMap("type", type);
        // A cancel gets code 1 and ignores e. Both forms carry the profile type as an extra key.
        String msg = canceled ? composeDelegateMsg(CODE_CANCELED, extra) : composeDelegateMsg(e, extra);
        if (callback != null) {
            callback.onError(msg);
        } else {
            delegate().onProfileFail(msg);
        }
    }

    /** imageChanged: the profile image changed, else the nickname. */
    public static void invokeOnProfileChange(String nickname, String profileImgUrl, boolean imageChanged) {
        // Only one field is sent. With an image change and url u, the message is
        // {"code":0,"message":"success","profile_img_url":u}.
        delegate().onProfileChange(composeDelegateMsg(0,
                imageChanged ? Util.newMap("profile_img_url", profileImgUrl) : Util.newMap("nickname", nickname)));
    }

    public static void invokeOnPurchaseFail(String storeInAppId, long time, Throwable e) {
        // The in-app id and time go next to the error's code and message.
        delegate().onPurchaseFail(composeDelegateMsg(e, Util.newMap("inapp_id", storeInAppId, "time", time)));
    }

    public static void invokeOnPurchaseFailPayLimit(String storeInAppId, long time, long payLimitAmount, long remainingAmount,
            Throwable e) {
        // Adds the pay limit and remaining amount to the fields that invokeOnPurchaseFail sends.
        delegate().onPurchaseFail(composeDelegateMsg(e, Util.newMap("inapp_id", storeInAppId, "time", time,
                "pay_limit_amount", payLimitAmount, "remaining_amount", remainingAmount)));
    }

    public static void invokeOnExportContacts(Long count, PPCallback callback) {
        // The count becomes a string value: 5 gives "5", and a null count gives "null".
        String msg = composeDelegateMsgWithValue(0, String.valueOf(count));
        if (callback != null) {
            callback.onSuccess(msg);
        } else {
            delegate().onExportContacts(msg);
        }
    }

    public static void invokeOnExportContactsFail(Throwable e, PPCallback callback) {
        String msg = composeDelegateMsg(e, null);
        if (callback != null) {
            callback.onError(msg);
        } else {
            delegate().onExportContactsFail(msg);
        }
    }
}
