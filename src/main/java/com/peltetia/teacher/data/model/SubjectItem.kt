/*
 * One subject with its department and semester; credits default to 3 when not given.
 */
package com.peltetia.teacher.data.model

data class SubjectItem(
    val id: String,
    val code: String,
    val name: String,
    val departmentId: String?,
    val departmentName: String?,
    val semester: Int,
    val credits: Int = 3
)
