/*
 * Attendance counts and percentage for one subject, with nullable identity fields and counts
 * defaulting to zero.
 */
package com.peltetia.teacher.data.model

data class SubjectAttendanceItem(
    val subjectId: String?,
    val subjectCode: String?,
    val subjectName: String?,
    val totalConducted: Long = 0,
    val totalPresent: Long = 0,
    val totalAbsent: Long = 0,
    val percentage: Double = 0.0
)
