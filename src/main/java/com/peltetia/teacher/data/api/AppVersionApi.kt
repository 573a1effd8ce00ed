/*
 * Declares Retrofit calls that read the latest app version and stream the APK, either from a fixed
 * path or from an absolute URL given at call time.
 */
package com.peltetia.teacher.data.api

import com.peltetia.teacher.data.model.AppVersionInfo
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface AppVersionApi {

    @GET("api/public/app/version")
    suspend fun getLatestVersion(): Response<AppVersionInfo>

    @GET("api/public/app/download")
    @Streaming
    suspend fun downloadApk(): Response<ResponseBody>

    @GET
    @Streaming
    suspend fun downloadApkFromUrl(@Url url: String): Response<ResponseBody>
}
