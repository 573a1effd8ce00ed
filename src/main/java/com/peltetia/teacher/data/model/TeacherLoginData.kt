/*
 * Login result where every field is nullable and defaults to null, so it can be built empty.
 */
package com.peltetia.teacher.data.model

data class TeacherLoginData(
    val message: String? = null,
    val teacher: TeacherProfile? = null,
    
    val authenticated: Boolean? = null,
    
    val refreshToken: String? = null,
    val sessionTimeoutSeconds: Long? = null
)
