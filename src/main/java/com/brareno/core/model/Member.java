/*
 * Serializable member record whose only value with a setter is the profile image URL; the
 * anonymous and adult-authentication flags start as N.
 */
package com.brareno.core.model;

import java.io.Serializable;

/**
 * The logged-in member as the API server describes it.
 */
public class Member implements Serializable {
    /**
     * A fixed version number, so Java serialization does not derive one from the class's shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * No getter exists; the number shows up only in toString.
     */
    private long memberNo;
    private String nickname;
    private String profileImgUrl;
    private YN anonymousYn = YN.N;
    private YN adultAuthYn = YN.N;
    private String accessToken;

    public String getNickname() {
        return nickname;
    }

    public String getProfileImgUrl() {
        return profileImgUrl;
    }

    /**
     * Replaces only the stored URL; nothing else in the member changes.
     */
    public void setProfileImgUrl(String profileImgUrl) {
        this.profileImgUrl = profileImgUrl;
    }

    public YN getAnonymousYn() {
        return anonymousYn;
    }

    public YN getAdultAuthYn() {
        return adultAuthYn;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String toString() {
        // The text omits the access token, the profile image URL and the adult flag.
        return "Member [memberNo=" + memberNo + ", nickname=" + nickname + ", anonymousYn=" + anonymousYn + "]";
    }
}
