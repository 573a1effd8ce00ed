/*
 * Declares a single Retrofit call that returns the teacher's timetable entries wrapped in
 * ApiResponse.
 */
package com.peltetia.teacher.data.api

import com.peltetia.teacher.data.model.ApiResponse
import com.peltetia.teacher.data.model.TimetableItem
import retrofit2.Response
import retrofit2.http.GET

interface TimetableApi {

    @GET("api/timetable/my-schedule")
    suspend fun getTeacherTimetable(): Response<ApiResponse<List<TimetableItem>>>
}
