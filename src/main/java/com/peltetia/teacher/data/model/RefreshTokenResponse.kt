/*
 * Carries a refresh result; only the expiry has a null default.
 */
package com.peltetia.teacher.data.model

data class RefreshTokenResponse(
    val refreshToken: String?,
    val teacher: TeacherProfile?,
    val expiresInSeconds: Long? = null
)
