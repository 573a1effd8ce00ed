/*
 * Declares Retrofit calls for attendance reports: a summary, a per-student profile and date-wise
 * records as JSON, plus CSV exports of the same three views. Each JSON call and its CSV twin take
 * the same filters, so a screen can show a report and export it with the same arguments.
 */
package com.peltetia.teacher.data.api

import com.peltetia.teacher.data.model.ApiResponse
import com.peltetia.teacher.data.model.AttendanceSummaryItem
import com.peltetia.teacher.data.model.DateWiseRecordItem
import com.peltetia.teacher.data.model.StudentProfileItem
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface ReportApi {

    @GET("api/reports/attendance-summary")
    suspend fun getAttendanceSummary(
        @Query("classId") classId: String? = null,
        @Query("subjectId") subjectId: String? = null,
        @Query("startDate") startDate: String? = null,
        @Query("endDate") endDate: String? = null
    ): Response<ApiResponse<List<AttendanceSummaryItem>>>

    @GET("api/reports/student-profile/{id}")
    suspend fun getStudentProfile(
        @Path("id") studentId: String,
        @Query("classId") classId: String? = null,
        @Query("subjectId") subjectId: String? = null
    ): Response<ApiResponse<StudentProfileItem>>

    @GET("api/reports/datewise")
    suspend fun getDateWiseAttendance(
        @Query("classId") classId: String? = null,
        @Query("subjectId") subjectId: String? = null,
        @Query("startDate") startDate: String? = null,
        @Query("endDate") endDate: String? = null
    ): Response<ApiResponse<List<DateWiseRecordItem>>>

    @GET("api/reports/export/summary-csv")
    @Streaming
    suspend fun downloadSummaryCsv(
        @Query("classId") classId: String? = null,
        @Query("subjectId") subjectId: String? = null,
        @Query("startDate") startDate: String? = null,
        @Query("endDate") endDate: String? = null
    ): Response<ResponseBody>

    @GET("api/reports/export/datewise-csv")
    @Streaming
    suspend fun downloadDateWiseCsv(
        @Query("classId") classId: String? = null,
        @Query("subjectId") subjectId: String? = null,
        @Query("startDate") startDate: String? = null,
        @Query("endDate") endDate: String? = null
    ): Response<ResponseBody>

    /**
     * The student id fills the {id} path segment and is required, unlike the optional class and
     * subject filters.
     */
    @GET("api/reports/export/student-csv/{id}")
    @Streaming
    suspend fun downloadStudentCsv(
        @Path("id") studentId: String,
        @Query("classId") classId: String? = null,
        @Query("subjectId") subjectId: String? = null
    ): Response<ResponseBody>
}
