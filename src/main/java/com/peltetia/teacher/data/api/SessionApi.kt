/*
 * Declares Retrofit calls that start and end attendance sessions, list the teacher's own or active
 * sessions, fetch one session by id and read its attendance records. Each body is wrapped in
 * ApiResponse inside the Retrofit Response.
 */
package com.peltetia.teacher.data.api

import com.peltetia.teacher.data.model.ApiResponse
import com.peltetia.teacher.data.model.AttendanceRecordItem
import com.peltetia.teacher.data.model.AttendanceSessionItem
import com.peltetia.teacher.data.model.CreateSessionRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface SessionApi {

    @POST("api/sessions/start")
    suspend fun createSession(
        @Body request: CreateSessionRequest
    ): Response<ApiResponse<AttendanceSessionItem>>

    /**
     * Ending a session is a POST to the id's path with no body, and the reply carries an
     * AttendanceSessionItem.
     */
    @POST("api/sessions/{id}/end")
    suspend fun endSession(
        @Path("id") id: String
    ): Response<ApiResponse<AttendanceSessionItem>>

    @GET("api/sessions/my-sessions")
    suspend fun getTeacherSessions(): Response<ApiResponse<List<AttendanceSessionItem>>>

    @GET("api/sessions/{id}")
    suspend fun getSessionById(
        @Path("id") id: String
    ): Response<ApiResponse<AttendanceSessionItem>>

    @GET("api/sessions/active")
    suspend fun getActiveSessions(): Response<ApiResponse<List<AttendanceSessionItem>>>

    /**
     * Records come from the attendance path rather than the sessions path, though the value placed
     * in {id} is still a session id.
     */
    @GET("api/attendance/session/{id}/records")
    suspend fun getSessionRecords(
        @Path("id") id: String
    ): Response<ApiResponse<List<AttendanceRecordItem>>>
}
