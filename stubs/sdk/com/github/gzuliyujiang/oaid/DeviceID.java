// Stand-in for the OAID library (the device's identifiers can't be read here): the client id is one
// made on first use and kept in the app's preferences, so it stays the same from call to call.
package com.github.gzuliyujiang.oaid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class DeviceID {
    private static Application application;

    public static void register(Application app) {
        application = app;
    }

    public static String getClientId() {
        SharedPreferences preferences = application.getSharedPreferences("DeviceID", Context.MODE_PRIVATE);
        String id = preferences.getString("client_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("client_id", id).apply();
        }
        return id;
    }
}
