/*
 * Declares the Retrofit login, status, logout and session refresh calls. Each is a suspend
 * function returning the raw Response, so callers can check HTTP codes before using bodies.
 */
package com.peltetia.teacher.data.api

import com.peltetia.teacher.data.model.ApiResponse
import com.peltetia.teacher.data.model.LoginRequest
import com.peltetia.teacher.data.model.LoginResponse
import com.peltetia.teacher.data.model.RefreshTokenRequest
import com.peltetia.teacher.data.model.RefreshTokenResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface AuthApi {

    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @GET("api/auth/status")
    suspend fun checkStatus(): Response<LoginResponse>

    /**
     * Without a refresh token the body is an empty JSON object, since Retrofit refuses a null body.
     */
    @POST("api/auth/logout")
    suspend fun logout(
        @Body request: Any = emptyMap<String, String>()
    ): Response<ApiResponse<Unit>>

    /**
     * Unlike login and checkStatus, the refresh result is wrapped in ApiResponse, so callers
     * unwrap twice: first the Response body, then the ApiResponse payload.
     */
    @POST("api/auth/refresh")
    suspend fun refreshSession(
        @Body request: RefreshTokenRequest
    ): Response<ApiResponse<RefreshTokenResponse>>
}
