/*
 * Describes one student's dated record with a status; only date, studentName and status are
 * required, all else defaults to null.
 */
package com.peltetia.teacher.data.model

data class DateWiseRecordItem(
    val date: String,
    val sessionId: String? = null, val sessionCode: String? = null,
    val studentId: String? = null,
    val studentName: String, val usn: String? = null, val studentUsn: String? = null,
    val className: String? = null, val section: String? = null,
    val subjectCode: String? = null, val subjectName: String? = null,
    val status: String, val markedTime: String? = null, val distanceFromTeacher: String? = null
)
