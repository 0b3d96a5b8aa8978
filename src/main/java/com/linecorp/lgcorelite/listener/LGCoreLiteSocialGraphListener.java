/*
 * Receives each LGCoreLite social-graph result as an int code and a message, with NONE's code and
 * an empty message on success. Each method also carries its call's data: a profile, users, a
 * validity flag, or nothing for sendMessage.
 */
package com.linecorp.lgcorelite.listener;

import jp.line.android.sdk.model.Profile;
import jp.line.android.sdk.model.Users;

public interface LGCoreLiteSocialGraphListener {
    void onGetMyFriendsAsyncComplete(int code, String errMsg, Users myFriends);

    void onGetMyProfileAsyncComplete(int code, String errMsg, Profile myProfile);

    void onIsAuthValidAsyncComplete(int code, String errMsg, boolean valid);

    void onSendMessageAsyncComplete(int code, String errMsg);

    void onGetProfilesAsyncComplete(int code, String errMsg, Users users);

    void onGetMyGameFriendsAsyncComplete(int code, String errMsg, Users users);

    void onGetMyNonGameFriendsAsyncComplete(int code, String errMsg, Users users);
}
