/*
 * Holds one student record; only id, usn and name are required, while every other field defaults
 * to null when omitted.
 */
package com.peltetia.teacher.data.model

data class StudentItem(
    val id: String,
    val usn: String,
    val name: String,
    val email: String? = null,
    val departmentId: String? = null,
    val departmentCode: String? = null,
    val departmentName: String? = null,
    val classId: String? = null,
    val className: String? = null,
    val semester: Int? = null,
    val section: String? = null,
    val status: String? = null
)
