/*
 * Stand-in for the Unity engine's player (the host program, not rebuilt here): the activity Unity runs in,
 * and UnitySendMessage, which prints each message and keeps it for whoever plays the Unity side.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as "gameObject.method: message". */
    public static final List<String> messages = new CopyOnWriteArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String sent = gameObject + "." + method + ": " + message;
        System.out.println("Unity <- " + sent);
        messages.add(sent);
    }
}
