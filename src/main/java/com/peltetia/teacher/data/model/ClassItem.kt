/*
 * Holds one class section with optional department details; studentCount defaults to zero.
 */
package com.peltetia.teacher.data.model

data class ClassItem(val id: String, val departmentId: String?, val departmentName: String?, val departmentCode: String?, val semester: Int, val section: String, val displayName: String?, val academicYear: String?, val studentCount: Int = 0)
