/*
 * Builds Retrofit service clients that decode bodies with Gson and return RxJava Observables. A
 * new Retrofit is built on each call, so a change to baseUrl affects only services created after
 * it.
 */
package com.belbelor.emicaone.utils;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiService {
    /**
     * Public and non-final so tests can aim it at a local server. Retrofit rejects a base URL
     * without a trailing slash, so any new value must keep one.
     */
    public static String baseUrl = "http://localhost:8080/";

    public static <T> T createService(Class<T> service) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        return retrofit.create(service);
    }
}
