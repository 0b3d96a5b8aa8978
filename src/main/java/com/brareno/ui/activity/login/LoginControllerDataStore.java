package com.brareno.ui.activity.login;

import android.app.Activity;

/**
 * The game's activity that asked to log in: the login flow's screens start from it.
 */
public class LoginControllerDataStore {
    private static Activity loginCallerActivity = null;

    private LoginControllerDataStore() {}

    public static void saveLoginCallerActivity(Activity act) {
        loginCallerActivity = act;
    }

    public static Activity getLoginCallerActivity() {
        return loginCallerActivity;
    }
}
