/*
 * Immutable snapshot of the teacher dashboard: teacher name and department, any active attendance
 * session, assigned classes and subjects, device location and error flags.
 */
package com.peltetia.teacher.ui.screens.dashboard

import com.peltetia.teacher.data.location.DeviceLocation
import com.peltetia.teacher.data.model.AttendanceSessionItem
import com.peltetia.teacher.data.model.ClassItem
import com.peltetia.teacher.data.model.ResourceState
import com.peltetia.teacher.data.model.SubjectItem

/**
 * Classes and subjects each appear twice, as plain lists and as ResourceState values that start
 * Idle; as a data class, updates are made with copy().
 */
data class DashboardUiState(
    val isLoading: Boolean = false,
    val teacherName: String = "",
    val department: String = "",
    val activeSession: AttendanceSessionItem? = null,
    val assignedClasses: List<ClassItem> = emptyList(),
    val assignedSubjects: List<SubjectItem> = emptyList(),
    val classesState: ResourceState<List<ClassItem>> = ResourceState.Idle,
    val subjectsState: ResourceState<List<SubjectItem>> = ResourceState.Idle,
    val currentLocation: DeviceLocation? = null,
    val errorMessage: String? = null,
    val useCachedData: Boolean = false,
    val isAuthError: Boolean = false,
)
