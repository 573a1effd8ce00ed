/*
 * Defines the app's navigation destinations as fixed route strings. In ActiveSession and
 * StudentDetail the names in braces are argument placeholders in the route pattern, and each
 * createRoute builds the concrete path a caller navigates to. StudentDetail's three query
 * arguments are optional, so its path may carry any subset of them.
 */
package com.peltetia.teacher.ui.navigation

sealed class Screen(val route: String) {
    object Splash : Screen("splash")
    object Login : Screen("login")
    object Dashboard : Screen("dashboard")
    object CreateSession : Screen("create_session")
    object ActiveSession : Screen("active_session/{sessionId}") {
        /**
         * Fills only the path segment. For example, "7" gives active_session/7.
         */
        fun createRoute(sessionId: String): String = "active_session/$sessionId"
    }
    object StudentDetail :
        Screen("student_detail/{studentId}?classId={classId}&subjectId={subjectId}&subjectName={subjectName}") {
        /**
         * The query keys built below must match the braced names in the pattern above, or those
         * arguments will not be read back.
         */
        fun createRoute(
            studentId: String,
            classId: String? = null,
            subjectId: String? = null,
            subjectName: String? = null
        ): String {
            // Null or blank optional values are left out, and the "?" is dropped when none remain.
            // For example, ("42", subjectName = "Math & Art") gives
            // student_detail/42?subjectName=Math%20%26%20Art, which navigation decodes back whole.
            val params = buildList {
                if (!classId.isNullOrBlank()) add("classId=${android.net.Uri.encode(classId)}")
                if (!subjectId.isNullOrBlank()) add("subjectId=${android.net.Uri.encode(subjectId)}")
                if (!subjectName.isNullOrBlank()) add("subjectName=${android.net.Uri.encode(subjectName)}")
            }
            return if (params.isEmpty()) "student_detail/$studentId" else "student_detail/$studentId?${params.joinToString("&")}"
        }
    }
    object History : Screen("history")
    object Timetable : Screen("timetable")
    object Settings : Screen("settings")
    object StudentAttendance : Screen("student_attendance")
}
