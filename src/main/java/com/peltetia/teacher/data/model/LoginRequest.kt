package com.peltetia.teacher.data.model

/** Credentials sent to the login endpoint. */
data class LoginRequest(
    val username: String,
    val password: String
)
