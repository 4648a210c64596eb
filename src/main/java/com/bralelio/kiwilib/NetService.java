/*
 * Declares the Retrofit HTTP endpoints the library uses for sign-in, downloading and creating
 * motions, merging templates, uploading buffered sensor data and registering the device. The
 * sign-in and motion-list calls return their result directly, and the others deliver it through a
 * Callback. Calls that send a kiwi-token header pass the session token in it.
 */
package com.bralelio.kiwilib;

import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;

/**
 * Retrofit API for all low-level communication with the server
 *
 */
interface NetService {

    @GET("/api/user")
    Credentials userSignIn(@Header("Authorization") String authorizationBase64);

    @GET("/api/motions")
    List<Motion> getMotions(@Header("kiwi-token") String sessionToken);

    @POST("/api/motion")
    void createMotion(@Header("kiwi-token") String sessionToken, @Body Motion motion, Callback<Response> callback);

    @POST("/api/motion/merge")
    void submitMergeTemplate(@Body MergedTemplate mergedTemplate, Callback<Motion> response);

    @POST("/save_motions")
    void sendBufferData(@Body HashMap<String, List<BufferData>> buffers, Callback<Response> response);

    @POST("/api/device")
    void registerDevice(@Header("kiwi-token") String sessionToken , @Body HashMap<String, String> device, Callback<Response> response);
}
