/*
 * Stand-in for Firebase Cloud Messaging, which is not served here with a server behind it.
 * getToken() hands out a token made once for this install and kept in its SharedPreferences,
 * so that the same token comes back on each launch.
 */
package com.google.firebase.messaging;

import android.app.AppGlobals;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        SharedPreferences preferences = AppGlobals.getInitialApplication()
                .getSharedPreferences("firebase_messaging_stub", 0);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
