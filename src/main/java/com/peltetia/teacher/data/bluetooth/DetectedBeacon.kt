/*
 * One sighting: advertised service UUID, signal strength, and millisecond receive time.
 */
package com.peltetia.teacher.data.bluetooth

data class DetectedBeacon(
    val uuid: String,
    val rssi: Int,
    val timestamp: Long
)
