/*
 * Builds a Retrofit ApiService against NetUtils.getServer(); the server is read again on each
 * call, so a changed server property takes effect.
 */
package com.quamelia.net;

import retrofit.RestAdapter;

public class ApiServiceAdapter {

    public static ApiService getInstanceWithoutClient() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(NetUtils.getServer())
                .build();
        return restAdapter.create(ApiService.class);
    }
}
