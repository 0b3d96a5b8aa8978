package com.linecorp.lgcorelite.model;

/**
 * What login obtained; native code reads the fields.
 */
public class LGLoginData {
    public final String mid;
    public final String displayName;
    public final String accessToken;

    public LGLoginData(String mid, String displayName, String accessToken) {
        this.mid = mid;
        this.displayName = displayName;
        this.accessToken = accessToken;
    }
}
