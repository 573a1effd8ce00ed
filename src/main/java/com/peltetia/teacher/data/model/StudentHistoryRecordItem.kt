/*
 * Holds one student history entry; every field is a nullable String, so even dates, times and
 * distance arrive unparsed and may be absent.
 */
package com.peltetia.teacher.data.model

data class StudentHistoryRecordItem(
    val sessionId: String?,
    val sessionCode: String?,
    val subjectCode: String?,
    val subjectName: String?,
    val sessionDate: String?,
    val sessionTime: String?,
    val status: String?,
    val markedTime: String?,
    val distanceFromTeacher: String?
)
