package com.peltetia.teacher.data.location

/** One position fix; accuracy is the radius in metres. */
data class DeviceLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double
)
