/*
 * Data classes for a student's profile: identity fields, attendance totals and overall percentage,
 * history and per-subject lists, an optional single-subject filter, and the student's classes.
 */
package com.peltetia.teacher.data.model

/**
 * Only id, usn and name are required; every other field defaults to null, zero or an empty list.
 */
data class StudentProfileItem(
    val id: String,
    val usn: String,
    val name: String,
    val email: String? = null,
    val department: String? = null,
    val semester: Int = 0,
    val section: String? = null,
    val totalConducted: Long = 0,
    val totalPresent: Long = 0,
    val totalAbsent: Long = 0,
    val overallPercentage: Double = 0.0,
    val attendanceHistory: List<StudentHistoryRecordItem> = emptyList(),
    val subjectWiseAttendance: List<SubjectAttendanceItem> = emptyList(),
    val filteredSubjectId: String? = null,
    val filteredSubjectName: String? = null,
    val filteredSubjectCode: String? = null,
    val filteredClass: StudentClassDetail? = null,
    val classDetails: List<StudentClassDetail>? = null
)

/** A class the student belongs to, as shown on the profile's class block. */
data class StudentClassDetail(
    val name: String?,
    val semester: Int?,
    val mentorName: String?
)
