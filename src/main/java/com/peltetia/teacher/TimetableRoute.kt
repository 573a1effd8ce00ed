/*
 * Builds the timetable destination: it gets a TimetableViewModel from a factory whose initializer
 * uses this app's apiClient, then shows TimetableScreen with a back action that pops the stack.
 */
package com.peltetia.teacher

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peltetia.teacher.ui.screens.timetable.TimetableScreen
import com.peltetia.teacher.ui.screens.timetable.TimetableViewModel

@Suppress("NOTHING_TO_INLINE")
internal inline fun RenaissanceTeacherApp.TimetableRoute(
  navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
  val vm: TimetableViewModel = viewModel(
    factory = viewModelFactory {
      // The initializer runs only when the current ViewModelStoreOwner has no TimetableViewModel
      // yet, so recompositions reuse the instance.
      addInitializer(
        TimetableViewModel::class,
        this@TimetableRoute.TimetableViewModelInitializer()
      )
    }
  )
  TimetableScreen(
    viewModel = vm,
    onBack = navController.PopBackFromTimetable()
  )
}
