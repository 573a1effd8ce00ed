/*
 * Carries a refresh token to submit, with optional device information that defaults to null.
 */
package com.peltetia.teacher.data.model

data class RefreshTokenRequest(
    val refreshToken: String,
    val deviceInfo: String? = null
)
