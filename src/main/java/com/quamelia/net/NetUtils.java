package com.quamelia.net;

import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetUtils {

    private static final String TAG = "NetUtils";
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * The app maker's backend; the system property "quamelia.server" points it elsewhere.
     */
    public static String getServer() {
        return System.getProperty("quamelia.server", "https://apps.appmaker.example");
    }

    /**
     * The body of a successful GET, null on failure.
     */
    public static String executeGetRequest(String url) {
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        } catch (Exception e) {
            Log.e(TAG, "GET failed: " + url, e);
            return null;
        }
    }
}
