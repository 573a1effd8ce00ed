/*
 * Backs the teacher's attendance-session screen. On construction it loads the assigned classes and
 * subjects and reads the device location, then lets the UI pick a class, subject, duration and
 * Bluetooth option before asking the server to create a session. Every change replaces the single
 * SessionUiState in a MutableStateFlow with a copy, and the screen observes it read-only. Once a
 * session is created or reloaded, BLE advertising starts if the server enabled it and returned a
 * beacon UUID. A polling loop then refreshes attendees and session status every three seconds
 * until endSession or onCleared stops both.
 */
package com.peltetia.teacher.ui.screens.session

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.bluetooth.BleAdvertiserManager
import com.peltetia.teacher.data.location.LocationService
import com.peltetia.teacher.data.model.ClassItem
import com.peltetia.teacher.data.model.CreateSessionRequest
import com.peltetia.teacher.data.model.SubjectItem

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SessionViewModel(
    private val apiClient: ApiClient,
    private val locationService: LocationService,
    private val bleAdvertiser: BleAdvertiserManager
) : ViewModel() {

    private val _uiState = MutableStateFlow(SessionUiState())
    val uiState = _uiState.asStateFlow()

    /**
     * Holds the one running polling loop so that a new session, endSession or onCleared can cancel
     * it; it stays null until polling first starts.
     */
    private var pollingJob: Job? = null

    /**
     * Each call launches its own coroutine, so both run concurrently and either may update the
     * state first.
     */
    init {
        loadClassesAndSubjects()
        fetchLocation()
    }

    fun loadClassesAndSubjects() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                // The lists already shown are kept as a fallback for a reload; on the first load
                // both are empty.
                val cachedClasses = _uiState.value.classes
                val cachedSubjects = _uiState.value.subjects

                // The two requests run one after the other in this coroutine, not in parallel.
                val clsRes = apiClient.teacherApi.getAssignedClasses()
                val subRes = apiClient.teacherApi.getAssignedSubjects()

                // A successful response whose data is null also falls back to the cached list.
                val fetchedClasses = if (clsRes.isSuccessful && clsRes.body()?.data != null)
                    clsRes.body()!!.data!!
                else cachedClasses

                val fetchedSubjects = if (subRes.isSuccessful && subRes.body()?.data != null)
                    subRes.body()!!.data!!
                else cachedSubjects

                // The warning appears only when a request failed and nothing was cached for it.
                // For example, if classes fail with three cached classes and subjects succeed,
                // error is null.
                val showWarning = (!clsRes.isSuccessful && cachedClasses.isEmpty()) ||
                        (!subRes.isSuccessful && cachedSubjects.isEmpty())

                // Existing selections survive a reload. Only when nothing is selected does the
                // first fetched item become the default, and an empty list leaves the selection
                // null.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    classes = fetchedClasses,
                    subjects = fetchedSubjects,
                    selectedClass = _uiState.value.selectedClass ?: fetchedClasses.firstOrNull(),
                    selectedSubject = _uiState.value.selectedSubject ?: fetchedSubjects.firstOrNull(),
                    error = if (showWarning) "Unable to load classes or subjects. Please check your network connection." else null
                )
            } catch (e: Exception) {
                // An exception leaves the lists and selections untouched, and the message depends
                // on whether anything was cached.
                val cls = _uiState.value.classes
                val sub = _uiState.value.subjects
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = if (cls.isNotEmpty() || sub.isNotEmpty()) "Connection issue. Showing cached classes." else (e.message ?: "Failed to load classes")
                )
            }
        }
    }

    fun fetchLocation() {
        viewModelScope.launch {
            // The result is stored as it is. createSession refuses to proceed while
            // currentLocation is null, so the UI can call this again to retry.
            val loc = locationService.getCurrentLocation()
            _uiState.value = _uiState.value.copy(currentLocation = loc)
        }
    }

    fun selectClass(cls: ClassItem) {
        _uiState.value = _uiState.value.copy(selectedClass = cls)
    }

    fun selectSubject(subj: SubjectItem) {
        _uiState.value = _uiState.value.copy(selectedSubject = subj)
    }

    fun setDuration(duration: Int) {
        _uiState.value = _uiState.value.copy(durationMinutes = duration)
    }

    fun toggleBluetoothVerification(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(enableBluetoothVerification = enabled)
    }

    fun createSession(onSuccess: (String) -> Unit) {
        val s = _uiState.value
        val cls = s.selectedClass
        val sub = s.selectedSubject
        val loc = s.currentLocation

        // These checks run synchronously on the snapshot s, so the error is set without any
        // network call or coroutine.
        if (cls == null || sub == null) {
            _uiState.value = s.copy(error = "Please select both a class and a subject.")
            return
        }
        if (loc == null) {
            _uiState.value = s.copy(error = "GPS fix not yet acquired. Please wait a moment and try again.")
            return
        }

        viewModelScope.launch {
            // The copy is made from the snapshot s taken before launch, so the request below uses
            // exactly the values that were validated.
            _uiState.value = s.copy(isLoading = true, error = null)
            try {
                val req = CreateSessionRequest(
                    classId = cls.id,
                    subjectId = sub.id,
                    latitude = loc.latitude,
                    longitude = loc.longitude,
                    accuracy = loc.accuracy,
                    durationMinutes = s.durationMinutes,
                    enableBluetoothVerification = s.enableBluetoothVerification,
                    bleRssiThreshold = s.bleRssiThreshold
                )
                val res = apiClient.sessionApi.createSession(req)
                // Success requires both an HTTP success and a non-null data payload; anything else
                // falls to the else branch.
                if (res.isSuccessful && res.body()?.data != null) {
                    val session = res.body()!!.data!!
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        activeSession = session,
                        successMsg = "Attendance session created successfully!"
                    )

                    // Start BLE Advertising if enabled
                    if (session.bluetoothVerificationEnabled && !session.bleBeaconUuid.isNullOrBlank()) {
                        // Advertising depends on the server's response, not on the local toggle.
                        // An advertising failure only sets a warning and does not undo the created
                        // session.
                        bleAdvertiser.startAdvertising(
                            sessionUuid = session.bleBeaconUuid,
                            onStarted = {
                                _uiState.value = _uiState.value.copy(bleAdvertising = true)
                            },
                            onError = { err ->
                                _uiState.value = _uiState.value.copy(error = "BLE Warning: $err")
                            }
                        )
                    }

                    // Start Polling Attendees
                    startPollingAttendees(session.id)
                    
                    // This is called after advertising has been requested and polling has started.
                    // It receives the server's session id, typically for navigation.
                    onSuccess(session.id)
                } else {
                    // The server's message is preferred; the generic text is used when the body or
                    // its message is null.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = res.body()?.message ?: "Failed to start attendance session."
                    )
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Error creating session: ${e.message}"
                )
            }
        }
    }

    /**
     * Rebuilds the active state for a session that already exists, using the same advertising and
     * polling steps as createSession.
     */
    fun loadActiveSession(sessionId: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                val res = apiClient.sessionApi.getSessionById(sessionId)
                if (res.isSuccessful && res.body()?.data != null) {
                    val session = res.body()!!.data!!
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        activeSession = session
                    )
                    
                    // Re-establish BLE and polling
                    if (session.bluetoothVerificationEnabled && !session.bleBeaconUuid.isNullOrBlank()) {
                        // No onError callback is passed here, so an advertising failure on reload
                        // sets no error text.
                        bleAdvertiser.startAdvertising(
                            sessionUuid = session.bleBeaconUuid,
                            onStarted = { _uiState.value = _uiState.value.copy(bleAdvertising = true) }
                        )
                    }
                    startPollingAttendees(sessionId)
                } else {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = "Failed to load session details."
                    )
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isLoading = false, error = e.message)
            }
        }
    }

    private fun startPollingAttendees(sessionId: String) {
        // Cancelling first keeps at most one loop running, even when a session is loaded twice.
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            // If cancellation lands during a request, the catch below absorbs it. The following
            // delay then throws at once in the cancelled coroutine, so the loop still ends.
            while (isActive) {
                try {
                    // Fetch Session Records
                    val res = apiClient.sessionApi.getSessionRecords(sessionId)
                    // A failed or empty response keeps the previous attendee list rather than
                    // clearing it.
                    if (res.isSuccessful && res.body()?.data != null) {
                        _uiState.value = _uiState.value.copy(
                            attendees = res.body()!!.data!!
                        )
                    }
                    
                    // Refresh session status
                    val sessionResp = apiClient.sessionApi.getSessionById(sessionId)
                    // Refreshing the session here lets status changes made on the server reach the
                    // UI without user action.
                    if (sessionResp.isSuccessful && sessionResp.body()?.data != null) {
                        val upSession = sessionResp.body()!!.data!!
                        _uiState.value = _uiState.value.copy(activeSession = upSession)
                    }
                } catch (e: Exception) {
                    // Ignore polling error and just try again in 3s
                }
                // The three seconds count from the end of both requests, so each cycle lasts
                // longer than three seconds.
                delay(3000)
            }
        }
    }

    fun endSession(onEnded: () -> Unit) {
        // Without an active session nothing happens, and onEnded is not called.
        val session = _uiState.value.activeSession ?: return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                // Only an exception stops the cleanup. Any returned response, successful or not,
                // goes on to stop advertising and polling.
                apiClient.sessionApi.endSession(session.id)
                // Cleanup active state
                bleAdvertiser.stopAdvertising()
                pollingJob?.cancel()
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    activeSession = null,
                    bleAdvertising = false
                )
                // Called after the state is cleared, so the caller sees activeSession as null.
                onEnded()
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isLoading = false, error = e.message)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling viewModelScope would also end polling. Advertising is stopped here as well,
        // so a session that was never ended does not keep its beacon running after the view model
        // is gone.
        pollingJob?.cancel()
        bleAdvertiser.stopAdvertising()
    }
}
