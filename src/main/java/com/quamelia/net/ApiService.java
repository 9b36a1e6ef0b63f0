/*
 * Declares the device-registration call for Retrofit. It is a form-encoded POST to /registerDevice
 * carrying regId, packageName, version and deviceId, and it answers asynchronously through the
 * Callback.
 */
package com.quamelia.net;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface ApiService {

    @FormUrlEncoded
    @POST("/registerDevice")
    void registerDevice(@Field("regId") String regId, @Field("packageName") String packageName,
                        @Field("version") String version, @Field("deviceId") String deviceId,
                        Callback<Response> callback);
}
