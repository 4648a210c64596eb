/*
 * Builds Retrofit clients for NetService and holds the shared request interceptor and logging
 * callback they use. defaultService targets the endpoint from the kiwi.server system property,
 * falling back to a built-in default. createService adds Gson settings for snake_case field names
 * and DataPoint conversion. createServiceWithConverter is the common end point that attaches the
 * interceptor.
 */
package com.bralelio.kiwilib;

import android.util.Base64;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

class NetFactory {
    private static final String TAG = NetFactory.class.getSimpleName();

    static NetService defaultService() {
        return createService(System.getProperty("kiwi.server", "https://build.example"));
    }

    static NetService createService(String url) {
        // set up retrofit
        GsonBuilder gson = new GsonBuilder();
        gson.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        gson.registerTypeAdapter(DataPoint.class, new DataPoint.DataPointSerializer());
        gson.registerTypeAdapter(DataPoint.class, new DataPoint.DataPointDeserializer());
        GsonConverter converter = new GsonConverter(gson.create());
        return createServiceWithConverter(converter, url);
    }

    static NetService createServiceWithConverter(Converter converter, String url) {
        RestAdapter.Builder adapterBuilder = new RestAdapter.Builder()
            .setEndpoint(url)
            .setRequestInterceptor(requestInterceptor);
        // A null converter leaves Retrofit's default converter in place.
        if (converter != null) {
            adapterBuilder.setConverter(converter);
        }
        RestAdapter adapter = adapterBuilder.build();
        return adapter.create(NetService.class);
    }

    /**
     * Marks every request made through these adapters as JSON.
     */
    static RequestInterceptor requestInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            request.addHeader("Content-Type", "application/json");
        }
    };

    /**
     * Shared by fire-and-forget calls; it only logs, so failures are not retried or reported to
     * the caller.
     */
    static Callback<Response> responseCallback = new Callback<Response>() {

        @Override
        public void success(Response response, Response rawResponse) {
            Logger.debugLog(TAG, "server response 1: " + response);
            Logger.debugLog(TAG, "server response 2: " + response);
        }

        @Override
        public void failure(RetrofitError error) {
            Logger.debugLog(TAG, "server failure: "+error.getMessage());
        }
    };

    static String basicAuth(String email, String password) {
        String authStr = email + ":" + password;
        // NO_WRAP keeps the Base64 text on one line, as a header value needs; getBytes uses the
        // platform default charset.
        return "Basic " + Base64.encodeToString(authStr.getBytes(), Base64.NO_WRAP);
    }

}
