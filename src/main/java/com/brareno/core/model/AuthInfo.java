package com.brareno.core.model;

import java.io.Serializable;

/**
 * What the server issues to merge the logged-in guest member into an id.
 */
public class AuthInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private long memberNo;
    private String authKey;

    public String getAuthKey() {
        return authKey;
    }
}
