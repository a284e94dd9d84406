/*
 * Retrofit service that fetches, as RxJava observables, a plain-text version number and the
 * release APK as a streamed body, both from paths relative to the client's base URL.
 */
package com.zendarel.chuixue.InvoiceApplication.api;

import rx.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Streaming;

public interface UpdateApi {

    /**
     * 获取服务器上的版本信息
     *
     * @return 版本信息
     */
    @GET("app_update/updateVersionXGFPT.txt")
    Observable<String> getVersionInfo();


    /**
     * 下载最新的apk文件
     * @return 下载结果信息
     */
    @GET("app_update/app-release.apk")
    @Streaming
    Observable<ResponseBody> downloadApk();

}
