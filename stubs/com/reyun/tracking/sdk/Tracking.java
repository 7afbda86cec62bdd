// Stand-in for Reyun's tracking SDK (a tracking service that can't be had here): each call logs
// what it would send, under the tag "Tracking".
package com.reyun.tracking.sdk;

import android.app.Application;
import android.util.Log;

public class Tracking {
    private static final String TAG = "Tracking";

    private static void send(String what) {
        Log.i(TAG, what);
    }

    public static void initWithKeyAndChannelId(Application application, String appKey, String channelId) {
        send("init " + application.getPackageName() + " " + appKey + " " + channelId);
    }

    public static void setRegisterWithAccountID(String accountId) {
        send("register " + accountId);
    }

    public static void setLoginSuccessBusiness(String accountId) {
        send("login " + accountId);
    }

    public static void setAdShow(String adPlatform, String adId, String fill) {
        send("adShow " + adPlatform + " " + adId + " " + fill);
    }

    public static void setAdClick(String adPlatform, String adId) {
        send("adClick " + adPlatform + " " + adId);
    }

    public static void setAppDuration(long duration) {
        send("appDuration " + duration);
    }

    public static void setEvent(String eventName) {
        send("event " + eventName);
    }
}
