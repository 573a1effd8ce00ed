/*
 * Dashboard figures for one teacher; the counts default to zero and the active session defaults to
 * null.
 */
package com.peltetia.teacher.data.model

data class TeacherDashboardStats(
    val teacherName: String?,
    val department: String?,
    val activeSessionsCount: Int = 0,
    val totalClassesToday: Int = 0,
    val totalStudentsMarkedToday: Int = 0,
    val activeSession: AttendanceSessionItem? = null
)
