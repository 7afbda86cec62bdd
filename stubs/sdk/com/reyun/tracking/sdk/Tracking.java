// Stand-in for Reyun's tracking SDK (a tracking service that can't be had here): each call logs
// what it would send, under the tag "Tracking". Its device id is one made once it is initialised and
// kept in the app's preferences.
package com.reyun.tracking.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class Tracking {
    private static final String TAG = "Tracking";
    private static Application application;

    private static void send(String what) {
        Log.i(TAG, what);
    }

    public static void initWithKeyAndChannelId(Application application, String appKey, String channelId) {
        Tracking.application = application;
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

    public static String getDeviceId() {
        if (application == null) return null;
        SharedPreferences preferences = application.getSharedPreferences("Tracking", Context.MODE_PRIVATE);
        String id = preferences.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
