/*
 * Declares Retrofit GET calls that stream a response body from a full URL, one overload also
 * sending a caller-supplied Range header.
 */
package com.brinoto.csp.ymxq;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * 请求接口
 */
public interface ApiService {

    @Streaming
    @GET
    Observable<ResponseBody> downLoad(@Url String url);

    @Streaming
    @GET
    Observable<ResponseBody> downLoad(@Header("Range") String start, @Url String url);
}
