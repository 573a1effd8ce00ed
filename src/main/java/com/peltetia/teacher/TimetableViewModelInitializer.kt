/*
 * Supplies TimetableRoute's factory initializer, which ignores CreationExtras and builds the view
 * model from apiClient alone.
 */
package com.peltetia.teacher

import androidx.lifecycle.viewmodel.CreationExtras
import com.peltetia.teacher.ui.screens.timetable.TimetableViewModel

@Suppress("NOTHING_TO_INLINE")
internal inline fun RenaissanceTeacherApp.TimetableViewModelInitializer(): (CreationExtras) -> TimetableViewModel = {
    TimetableViewModel(apiClient = apiClient)
}
