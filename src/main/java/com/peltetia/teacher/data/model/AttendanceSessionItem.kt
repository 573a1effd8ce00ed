/*
 * Carries one attendance session as immutable data: teacher, class and subject details, the
 * teacher's coordinates with a geofence radius, optional Bluetooth beacon settings, timing,
 * status, and present versus enrolled counts.
 */
package com.peltetia.teacher.data.model

/**
 * Omitted fields fall back to a radius of 40.0, Bluetooth off, an RSSI threshold of -75, and zero
 * for the counts and semester.
 */
data class AttendanceSessionItem(
    val id: String,
    val sessionCode: String,
    val teacherId: String?,
    val teacherName: String?,
    val classId: String?,
    val className: String?,
    val departmentName: String?,
    val semester: Int = 0,
    val section: String?,
    val subjectId: String?,
    val subjectName: String?,
    val subjectCode: String?,
    val teacherLatitude: Double,
    val teacherLongitude: Double,
    val geofenceRadiusMeters: Double = 40.0,
    val bluetoothVerificationEnabled: Boolean = false,
    val bleBeaconUuid: String? = null,
    val bleRssiThreshold: Int? = -75,
    val startTime: String?,
    val endTime: String?,
    val status: String,
    val presentCount: Long = 0,
    val totalEnrolled: Long = 0,
    val attendanceLink: String?
)
