/*
 * Retrofit declaration of the GET upgrade call, which sends the package name as a query parameter
 * and yields the wrapped UpdateInfo.
 */
package com.belbelor.emicaone.utils;

import com.belbelor.emicaone.bean.ApiResponse;
import com.belbelor.emicaone.bean.UpdateInfo;

import retrofit2.http.GET;
import retrofit2.http.Query;
import rx.Observable;

public interface ApiUrl {
    @GET("upgrade")
    Observable<ApiResponse<UpdateInfo>> upgrade(@Query("packageName") String packageName);
}
