/*
 * Fixed messages that LGCoreLite pairs with LGCoreLiteError codes; NONE's empty string accompanies
 * every successful result.
 */
package com.linecorp.lgcorelite.enums;

public enum LGCoreLiteErrorMsg {
    NONE(""),
    EXPIRED_ACCESSTOKEN("The access token was expired."),
    NOT_EXIST_ACCESSTOKEN("The access token does not exist."),
    UNKNOWN_ERROR("Unknown error.");

    private final String msg;

    LGCoreLiteErrorMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return this.msg;
    }
}
