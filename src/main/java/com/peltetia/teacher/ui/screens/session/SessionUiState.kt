/*
 * Immutable snapshot of the attendance session screen: class and subject choices and picks,
 * session settings, location, the active session with its attendees, and messages.
 */
package com.peltetia.teacher.ui.screens.session

import com.peltetia.teacher.data.location.DeviceLocation
import com.peltetia.teacher.data.model.AttendanceRecordItem
import com.peltetia.teacher.data.model.AttendanceSessionItem
import com.peltetia.teacher.data.model.ClassItem
import com.peltetia.teacher.data.model.SubjectItem

/**
 * Defaults give a 15-minute duration, with Bluetooth verification on at an RSSI threshold of -75;
 * nothing is selected and no session is active.
 */
data class SessionUiState(
    val isLoading: Boolean = false,
    val classes: List<ClassItem> = emptyList(),
    val subjects: List<SubjectItem> = emptyList(),
    val selectedClass: ClassItem? = null,
    val selectedSubject: SubjectItem? = null,
    val durationMinutes: Int = 15,
    val enableBluetoothVerification: Boolean = true,
    val bleRssiThreshold: Int = -75,
    val currentLocation: DeviceLocation? = null,
    val activeSession: AttendanceSessionItem? = null,
    val attendees: List<AttendanceRecordItem> = emptyList(),
    val bleAdvertising: Boolean = false,
    val error: String? = null,
    val successMsg: String? = null,
)
