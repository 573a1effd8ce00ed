/*
 * Teacher record where only name and email are non-null; departmentName and departmentCode default
 * to null.
 */
package com.peltetia.teacher.data.model

data class TeacherProfile(
    val id: String?,
    val name: String,
    val email: String,
    val employeeId: String?,
    val department: String?,
    val departmentName: String? = null,
    val departmentCode: String? = null,
    val phone: String?
)
