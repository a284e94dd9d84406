/*
 * Lazily builds one UpdateApi proxy and returns that same instance on later calls. The proxy uses
 * a shared OkHttpClient, RxJava call adapters and StringConverterFactory for bodies.
 */
package com.zendarel.chuixue.InvoiceApplication.network;

import okhttp3.OkHttpClient;

import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;

import com.zendarel.chuixue.InvoiceApplication.api.UpdateApi;

public class RetrofitClient {
    private static OkHttpClient httpClient = new OkHttpClient();
    private static CallAdapter.Factory callAdapterFactory = RxJavaCallAdapterFactory.create();
    private static UpdateApi api;

    public static UpdateApi getApi() {
        if (api == null) {
            // The update.baseUrl system property overrides the base URL; the built-in fallback
            // applies only when the property is unset.
            api = new Retrofit.Builder()
                    .client(httpClient)
                    .baseUrl(System.getProperty("update.baseUrl", "http://www.vendor.example/android_app/invoice/"))
                    .addConverterFactory(new StringConverterFactory())
                    .addCallAdapterFactory(callAdapterFactory)
                    .build().create(UpdateApi.class);
        }
        return api;
    }
}
