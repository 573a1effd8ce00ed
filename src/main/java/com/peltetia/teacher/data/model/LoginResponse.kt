/*
 * Carries a login result with a required success flag and message.
 */
package com.peltetia.teacher.data.model

/**
 * All fields after message default to null when not supplied.
 */
data class LoginResponse(
    val success: Boolean,
    val message: String,
    val data: TeacherLoginData? = null,
    val username: String? = null,
    val role: String? = null,

    val displayName: String? = null,

    val teacherId: String? = null,

    val department: String? = null,

    val refreshToken: String? = null,

    val sessionTimeoutSeconds: Long? = null
)
