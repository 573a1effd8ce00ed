/*
 * Bundles class, subject and position fields for creating a session, with duration and Bluetooth
 * defaults.
 */
package com.peltetia.teacher.data.model

data class CreateSessionRequest(val classId: String, val subjectId: String, val latitude: Double, val longitude: Double, val accuracy: Double, val durationMinutes: Int = 15, val enableBluetoothVerification: Boolean = false, val bleRssiThreshold: Int = -75)
