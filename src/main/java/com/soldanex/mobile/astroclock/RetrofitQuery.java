/*
 * A Retrofit service interface with three GET endpoints, each resolved against the base URL of the
 * Retrofit instance that implements it. Each takes its query parameters as a map and returns a
 * Call whose JSON body is converted into a map.
 */
package com.soldanex.mobile.astroclock;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface RetrofitQuery {
    @GET("json")
    Call<Map<Object, Object>> getSunsetSunrise(@QueryMap Map<String, String> options);
    @GET("maps/api/geocode/json")
    Call<Map<Object, Object>> getGeocode(@QueryMap Map<String, String> options);
    @GET("maps/api/timezone/json")
    Call<Map<String, String>> getTimeZone(@QueryMap Map<String, String> options);
}
