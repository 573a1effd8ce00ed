/*
 * Holds one student's attendance entry: status, optional reported location, distance from teacher,
 * and Bluetooth verification defaulting to unverified.
 */
package com.peltetia.teacher.data.model

data class AttendanceRecordItem(
    val id: String,
    val studentName: String?,
    val usn: String?,
    val status: String,
    val studentLatitude: Double?,
    val studentLongitude: Double?,
    val distanceFromTeacher: Double?,
    val bleVerified: Boolean = false,
    val bleRssi: Int? = null,
    val markedAt: String?
)
