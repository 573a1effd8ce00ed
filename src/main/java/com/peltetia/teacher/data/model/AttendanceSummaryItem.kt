/*
 * Holds one student's attendance totals as immutable data; the percentage is stored as given and
 * is never computed from the counts here, and all numbers default to zero.
 */
package com.peltetia.teacher.data.model

data class AttendanceSummaryItem(
    val studentId: String,
    val usn: String,
    val studentName: String,
    val department: String?,
    val semester: Int = 0,
    val section: String?,
    val subject: String?,
    val totalClasses: Long = 0,
    val attended: Long = 0,
    val absent: Long = 0,
    val percentage: Double = 0.0
)
