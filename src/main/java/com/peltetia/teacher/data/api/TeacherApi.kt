/*
 * Declares Retrofit calls for the signed-in teacher's profile and the classes, subjects and
 * students assigned to that teacher, each wrapped in ApiResponse.
 */
package com.peltetia.teacher.data.api

import com.peltetia.teacher.data.model.ApiResponse
import com.peltetia.teacher.data.model.ClassItem
import com.peltetia.teacher.data.model.StudentItem
import com.peltetia.teacher.data.model.SubjectItem
import com.peltetia.teacher.data.model.TeacherProfile
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface TeacherApi {

    @GET("api/teacher/profile")
    suspend fun getProfile(): Response<ApiResponse<TeacherProfile>>

    @GET("api/teacher/classes")
    suspend fun getAssignedClasses(): Response<ApiResponse<List<ClassItem>>>

    @GET("api/teacher/subjects")
    suspend fun getAssignedSubjects(): Response<ApiResponse<List<SubjectItem>>>

    /**
     * Both filters are optional, and a null one is left out of the query, so with neither set the
     * request carries no filter.
     */
    @GET("api/teacher/students")
    suspend fun getAssignedStudents(
        @Query("classId") classId: String? = null,
        @Query("keyword") keyword: String? = null
    ): Response<ApiResponse<List<StudentItem>>>
}
