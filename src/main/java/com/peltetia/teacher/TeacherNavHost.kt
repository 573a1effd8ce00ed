/*
 * Builds the teacher app's navigation graph. It picks the start screen once from the stored login,
 * registers every route with its arguments, and turns each screen's callbacks into navigation
 * calls. The dashboard's back-stack entry owns the view models: the dashboard's own, and the
 * single SessionViewModel shared by the create and live session screens. A session runs from
 * Dashboard to CreateSession, which ActiveSession then replaces, so backing out or ending lands on
 * the dashboard.
 */
package com.peltetia.teacher

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.peltetia.teacher.ui.navigation.Screen
import com.peltetia.teacher.ui.screens.dashboard.DashboardScreen
import com.peltetia.teacher.ui.screens.dashboard.DashboardViewModel
import com.peltetia.teacher.ui.screens.session.ActiveSessionScreen
import com.peltetia.teacher.ui.screens.session.CreateSessionScreen
import com.peltetia.teacher.ui.screens.session.SessionViewModel

/**
 * The app's navigation graph. It opens on the dashboard when a session is stored, restoring its
 * cookie first, and on the login screen otherwise.
 */
@Composable
fun TeacherNavHost(app: RenaissanceTeacherApp) {
    val navController = rememberNavController()
    // Kept at graph level, so work launched by the logout action belongs to this host and is not
    // cancelled when the dashboard destination leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Computed once per composition of this host, so the login check and the session restore run
    // once rather than on every recomposition, and the NavHost's start destination stays fixed.
    val startDestination = remember {
        if (app.sessionPreferences.isLoggedIn()) {
            app.apiClient.restoreSession()
            Screen.Dashboard.route
        } else {
            Screen.Login.route
        }
    }

    NavHost(navController = navController, startDestination = startDestination) {
        composable(Screen.Login.route) { LoginContent(app, navController, it) }
        composable(Screen.Dashboard.route) {
            // No explicit owner is given, so this view model belongs to the dashboard's own
            // back-stack entry and lives while the dashboard stays on the stack.
            val vm: DashboardViewModel = viewModel(
                factory = viewModelFactory { addInitializer(DashboardViewModel::class, DashboardViewModelInitializer(app)) }
            )
            DashboardScreen(
                viewModel = vm,
                onCreateSession = NavigateToCreateSession(navController),
                onOpenActiveSession = NavigateToActiveSession(navController),
                onOpenHistory = NavigateToHistory(navController),
                onOpenTimetable = NavigateToTimetable(navController),
                onOpenSettings = NavigateToSettings(navController),
                onOpenStudentAttendance = NavigateToStudentAttendance(navController),
                onLogout = SessionLogoutAction(app, coroutineScope, navController)
            )
        }
        composable(Screen.CreateSession.route) { entry ->
            CreateSessionScreen(
                viewModel = sessionViewModel(app, navController, entry),
                onBack = { navController.popBackStack() },
                onSessionCreated = { id ->
                    navController.navigate(Screen.ActiveSession.createRoute(id)) {
                        // Removes CreateSession from the stack, leaving Dashboard then
                        // ActiveSession, so Back from the live session returns to the dashboard
                        // instead of the form.
                        popUpTo(Screen.CreateSession.route) { inclusive = true }
                    }
                }
            )
        }
        composable(
            Screen.ActiveSession.route,
            arguments = listOf(navArgument("sessionId") { type = NavType.StringType })
        ) { entry ->
            ActiveSessionScreen(
                viewModel = sessionViewModel(app, navController, entry),
                sessionId = entry.arguments?.getString("sessionId") ?: "",
                onBack = { navController.popBackStack() },
                onSessionEnded = { navController.popBackStack(Screen.Dashboard.route, inclusive = false) }
            )
        }
        composable(Screen.History.route, content = app.AttendanceHistoryRoute(navController))
        composable(Screen.Timetable.route, content = app.TimetableRoute(navController))
        composable(Screen.Settings.route) { SettingsUpdateContent(app, navController, it) }
        composable(Screen.StudentAttendance.route, content = app.StudentAttendanceRoute(navController))
        composable(
            Screen.StudentDetail.route,
            arguments = listOf(navArgument("studentId") { type = NavType.StringType }) +
                listOf("classId", "subjectId", "subjectName").map {
                    // studentId is required; the three context arguments are optional and arrive
                    // as null when the route leaves them out.
                    navArgument(it) { type = NavType.StringType; nullable = true; defaultValue = null }
                }
        ) { StudentDetailContent(app, navController, it) }
    }
}

/**
 * Creating a session and watching it share one view model, kept by the dashboard's entry, so the
 * session's advertising and polling outlive the switch between the two screens.
 */
@Composable
private fun sessionViewModel(
    app: RenaissanceTeacherApp,
    navController: NavHostController,
    entry: NavBackStackEntry
): SessionViewModel {
    // Keyed on entry, so the lookup repeats only for a new back-stack entry. getBackStackEntry
    // throws if the route is absent, so the dashboard must be on the back stack whenever either
    // session screen is shown.
    val owner = remember(entry) { navController.getBackStackEntry(Screen.Dashboard.route) }
    return viewModel(
        viewModelStoreOwner = owner,
        factory = viewModelFactory {
            // Runs only when the dashboard entry's store holds no SessionViewModel yet; later
            // calls from either screen get that same instance.
            addInitializer(SessionViewModel::class) { SessionViewModel(app.apiClient, app.locationService, app.bleAdvertiser) }
        }
    )
}
