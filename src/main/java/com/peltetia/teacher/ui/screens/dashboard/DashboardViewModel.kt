/*
 * Holds the teacher dashboard's screen state in a single StateFlow that the UI observes. Each
 * refresh fetches assigned classes, assigned subjects and active attendance sessions in parallel,
 * turns each response into a ResourceState, and keeps earlier lists whenever fresh data cannot
 * replace them. A separate, long-lived collector writes location updates into the same state.
 * Every write goes through update with copy, so the refresh and the location stream only replace
 * their own fields.
 */
package com.peltetia.teacher.ui.screens.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.location.LocationService
import com.peltetia.teacher.data.model.AttendanceSessionItem
import com.peltetia.teacher.data.model.ClassItem
import com.peltetia.teacher.data.model.ResourceState
import com.peltetia.teacher.data.model.SubjectItem
import com.peltetia.teacher.data.security.SessionPreferences
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DashboardViewModel(
    private val apiClient: ApiClient,
    private val sessionPrefs: SessionPreferences,
    private val locationService: LocationService
) : ViewModel() {

    /**
     * The initial state already carries the teacher name and department from session preferences,
     * so the header can show them before any network call finishes.
     */
    private val _uiState = MutableStateFlow(
        DashboardUiState(
            teacherName = sessionPrefs.getTeacherName(),
            department = sessionPrefs.getDepartment()
        )
    )
    val uiState: StateFlow<DashboardUiState> = _uiState.asStateFlow()

    /**
     * Holds the in-flight refresh, so a new refresh or clearing the model can cancel it.
     */
    private var refreshJob: Job? = null

    init {
        // Starts a refresh at once on creation; the location listener runs independently and is
        // not tied to refreshJob.
        refreshDashboard()
        listenLocation()
    }

    /**
     * Refreshes the dashboard by concurrently fetching assigned classes,
     * subjects, and active attendance sessions.
     *
     * When a fetch fails, the previously loaded lists are kept and the problem
     * is surfaced via errorMessage.
     */
    fun refreshDashboard() {
        // Cancelling the previous refresh first means only the newest refresh can write its
        // results, so an older, slower response cannot overwrite newer data.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch(Dispatchers.IO) {
            // Set global loading flag to true while keeping current state fields
            _uiState.update { it.copy(
                isLoading = true,
                teacherName = sessionPrefs.getTeacherName(),
                department = sessionPrefs.getDepartment(),
                errorMessage = null
            ) }

            try {
                val teacherId = sessionPrefs.getTeacherId()
                // Snapshot current data BEFORE any updates so we can fall back on it
                val currentClasses = _uiState.value.assignedClasses
                val currentSubjects = _uiState.value.assignedSubjects

                // Perform all array fetches concurrently
                // If any fetch throws, coroutineScope rethrows the exception into the catch below, and
                // the other fetches are cancelled with it.
                val (classesResponse, subjectsResponse, activeSessionsResponse) = coroutineScope {
                    val assignedClassesDeferred = async { apiClient.teacherApi.getAssignedClasses() }
                    val assignedSubjectsDeferred = async { apiClient.teacherApi.getAssignedSubjects() }
                    val activeSessionsDeferred = async { apiClient.sessionApi.getActiveSessions() }
                    Triple(assignedClassesDeferred.await(), assignedSubjectsDeferred.await(), activeSessionsDeferred.await())
                }

                // Parse assigned classes safely
                var classesList = currentClasses
                // A successful response with a null data field keeps the cached list but still
                // records a ServerError; for example, HTTP 200 with no data yields
                // ServerError(200, "Empty response received for classes").
                val classesState = if (classesResponse.isSuccessful) {
                    val data = classesResponse.body()?.data
                    if (data != null) classesList = data
                    classesListData(classesResponse.code(), data)
                } else {
                    // 401 maps to AuthError and 403 to a fixed access message; any other failing
                    // code keeps the cached list and embeds the code, such as "Failed to load
                    // classes (HTTP 500)".
                    when (classesResponse.code()) {
                        401 -> ResourceState.AuthError("Session expired. Please log in again.")
                        403 -> ResourceState.ServerError(403, "Access denied: Insufficient privileges.")
                        else -> ResourceState.ServerError(classesResponse.code(), "Failed to load classes (HTTP ${classesResponse.code()})")
                    }
                }

                // Parse assigned subjects safely
                var subjectsList = currentSubjects
                // Mirrors the classes handling, with the same null, empty and status-code rules.
                val subjectsState = if (subjectsResponse.isSuccessful) {
                    val data = subjectsResponse.body()?.data
                    if (data != null) subjectsList = data
                    subjectsListData(subjectsResponse.code(), data)
                } else {
                    when (subjectsResponse.code()) {
                        401 -> ResourceState.AuthError("Session expired. Please log in again.")
                        403 -> ResourceState.ServerError(403, "Access denied: Insufficient privileges.")
                        else -> ResourceState.ServerError(subjectsResponse.code(), "Failed to load subjects (HTTP ${subjectsResponse.code()})")
                    }
                }

                // Identify any active session belonging to this teacher
                var activeSession: AttendanceSessionItem?
                if (activeSessionsResponse.isSuccessful) {
                    val list = activeSessionsResponse.body()?.data ?: emptyList()
                    // Status matching ignores case, and the teacher check is lenient: with no
                    // stored teacher ID, or a session without one, the first ACTIVE session
                    // matches regardless of owner.
                    activeSession = list.firstOrNull { session ->
                        session.status.equals("ACTIVE", true) &&
                                (teacherId.isNullOrBlank() || session.teacherId == null || session.teacherId == teacherId)
                    }
                } else {
                    // Keep the previously known session when the request fails
                    activeSession = _uiState.value.activeSession
                }

                // Determine overall health
                val isAuthErrorOccurred = classesResponse.code() == 401 || subjectsResponse.code() == 401 || activeSessionsResponse.code() == 401
                // Only classes and subjects count toward fetch errors; a failed active-sessions
                // call just keeps the previous session.
                val hasFetchError = classesState.isError || subjectsState.isError
                // Uses the lists after fallback, so cached lists from an earlier refresh make this
                // false even when both fetches failed.
                val hasEmptyState = classesList.isEmpty() && subjectsList.isEmpty()

                // Surface an error message only if there was a fetch problem.
                val surfacedError = when {
                    // A 401 on any of the three calls wins over every other message, even when the
                    // lists loaded fine.
                    isAuthErrorOccurred -> "Your session has expired. Please log in again."
                    hasFetchError && !hasEmptyState -> "Unable to refresh some faculty data. Showing cached records."
                    // With nothing to show, the classes error message is preferred, then the
                    // subjects one, then a generic text.
                    hasFetchError && hasEmptyState -> {
                        // All data is empty AND there was a fetch error
                        classesState.getErrorMessageOrNull()
                            ?: subjectsState.getErrorMessageOrNull()
                            ?: "Failed to load dashboard data."
                    }
                    else -> null
                }

                // All results land in one update, so observers never see the new lists paired with
                // old states.
                _uiState.update { it.copy(
                    isLoading = false,
                    teacherName = sessionPrefs.getTeacherName(),
                    department = sessionPrefs.getDepartment(),
                    activeSession = activeSession,
                    assignedClasses = classesList,
                    assignedSubjects = subjectsList,
                    classesState = classesState,
                    subjectsState = subjectsState,
                    errorMessage = surfacedError,
                    useCachedData = hasFetchError && !hasEmptyState,  // true when we have stale data to show
                    isAuthError = isAuthErrorOccurred
                ) }

            } catch (e: Exception) {
                // Rethrowing keeps a cancel from a newer refresh or from onCleared from being
                // shown as a network failure.
                if (e is CancellationException) throw e // Structured Concurrency

                // Cached lists are kept; only the states and message are replaced.
                val currentState = _uiState.value
                // Checked against the current state, so lists from any earlier successful refresh
                // count as cached data.
                val hasCachedData = currentState.assignedClasses.isNotEmpty() ||
                        currentState.assignedSubjects.isNotEmpty()
                // SocketTimeoutException is a subclass of IOException, so it must be tested first
                // or timeouts would be reported as interrupted connections.
                val fallbackState: ResourceState<Nothing> = when (e) {
                    is SocketTimeoutException -> ResourceState.Timeout("Connection timed out. Server may be warming up.")
                    is IOException -> ResourceState.NetworkError("Network connection interrupted.")
                    else -> ResourceState.NetworkError(e.localizedMessage ?: "Failed to refresh dashboard.")
                }

                // Both resources get the same fallback state, while the lists, teacher fields and
                // active session keep their previous values.
                _uiState.update { it.copy(
                    isLoading = false,
                    classesState = fallbackState,
                    subjectsState = fallbackState,
                    errorMessage = if (hasCachedData) {
                        "${fallbackState.getErrorMessageOrNull()} Showing cached data."
                    } else {
                        // Without cached data the raw exception message is shown instead of the
                        // ResourceState text.
                        e.localizedMessage ?: "Failed to connect to server."
                    },
                    useCachedData = hasCachedData
                ) }
            }
        }
    }

    /**
     * The code passed in is the successful HTTP status, so a null body is reported as a
     * ServerError carrying a 2xx code.
     */
    private fun classesListData(code: Int, data: List<ClassItem>?): ResourceState<List<ClassItem>> {
        return when {
            data == null -> ResourceState.ServerError(code, "Empty response received for classes")
            data.isEmpty() -> ResourceState.Empty("No classes assigned")
            else -> ResourceState.Success(data)
        }
    }

    /**
     * Same mapping as for classes: null gives ServerError, an empty list gives Empty, anything
     * else gives Success.
     */
    private fun subjectsListData(code: Int, data: List<SubjectItem>?): ResourceState<List<SubjectItem>> {
        return when {
            data == null -> ResourceState.ServerError(code, "Empty response received for subjects")
            data.isEmpty() -> ResourceState.Empty("No subjects assigned")
            else -> ResourceState.Success(data)
        }
    }

    private fun listenLocation() {
        // Runs on viewModelScope's default dispatcher and lasts until the model is cleared.
        viewModelScope.launch {
            try {
                // Any exception ends the collection; nothing restarts it, so location updates stop
                // until a new model is created.
                locationService.getLocationUpdates().collect { loc ->
                    _uiState.update { it.copy(currentLocation = loc) }
                }
            } catch (e: Exception) {
                // Ignore transient sensor streams gracefully without blocking UI
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels an unfinished refresh when the model is cleared, so it writes no further state.
        refreshJob?.cancel()
    }
}
