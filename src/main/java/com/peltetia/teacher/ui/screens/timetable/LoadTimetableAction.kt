package com.peltetia.teacher.ui.screens.timetable

// Action that reloads the timetable with the refresh flag set
internal fun loadTimetableAction(viewModel: TimetableViewModel): () -> Unit = {
    viewModel.loadTimetable(true)
}
