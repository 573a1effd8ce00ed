package com.peltetia.teacher.data.model

/** Generic API response envelope. */
data class ApiResponse<T>(
    val success: Boolean,
    val message: String?,
    val data: T?
)
