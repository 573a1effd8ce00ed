/*
 * Fetches the teacher's timetable once when the ViewModel is created and again on demand, and
 * exposes the result to the UI through read-only StateFlows. loadTimetable runs one IO coroutine
 * at a time. A background call is ignored while a job is running, and a user refresh cancels that
 * job and starts a new one. Each launch takes a fresh id from requestCounter, and only the request
 * holding the latest id applies its response or clears the refreshing flag. A non-empty result is
 * also kept in the cache, which stops later background loads from showing Loading; the selected
 * day is held separately.
 */
package com.peltetia.teacher.ui.screens.timetable

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.model.ResourceState
import com.peltetia.teacher.data.model.TimetableItem
import java.io.IOException
import java.net.SocketTimeoutException
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TimetableViewModel(private val apiClient: ApiClient) : ViewModel() {

    /**
     * Stays Idle only until the load started from init writes Loading, a result or an error.
     */
    private val _timetableState = MutableStateFlow<ResourceState<List<TimetableItem>>>(ResourceState.Idle)
    val timetableState: StateFlow<ResourceState<List<TimetableItem>>> = _timetableState.asStateFlow()

    // Last successfully loaded schedules; while non-empty, background loads skip the Loading state
    private val _cachedSchedules = MutableStateFlow<List<TimetableItem>>(emptyList())
    val cachedSchedules: StateFlow<List<TimetableItem>> = _cachedSchedules.asStateFlow()

    // Defaults to the current system day, falling back to Monday on Sunday or on error
    private val initialDay = try {
        val systemDay = LocalDate.now().dayOfWeek.name // e.g. "MONDAY", "TUESDAY", "SUNDAY"
        // Values are uppercase DayOfWeek enum names; Sunday becomes "MONDAY" and Saturday is kept
        // as "SATURDAY".
        if (systemDay == "SUNDAY") "MONDAY" else systemDay
    } catch (e: Exception) {
        "MONDAY"
    }

    private val _selectedDay = MutableStateFlow(initialDay)
    val selectedDay: StateFlow<String> = _selectedDay.asStateFlow()

    // True only while a user-triggered refresh is running
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /**
     * Holds the job from the most recent launch; the guard at the top of loadTimetable reads it to
     * decide whether to skip or cancel.
     */
    private var activeJob: Job? = null
    /**
     * Incremented once per launch, so a request is current while its id equals the counter. For
     * example, request 1 is running when a refresh takes id 2; when 1's response arrives the
     * counter reads 2, so it is discarded.
     */
    private val requestCounter = AtomicInteger(0)

    init {
        loadTimetable()
    }

    /**
     * Stores the string as given, with no check that it matches the uppercase names initialDay
     * produces.
     */
    fun selectDay(day: String) {
        _selectedDay.value = day
    }

    /**
     * Loads / Refreshes the timetable.
     * Each request gets an id from an AtomicInteger counter; only the response of the latest request is applied.
     */
    fun loadTimetable(isUserRefresh: Boolean = false) {
        // The init load followed by a second plain loadTimetable() call returns here, while
        // loadTimetable(true) always goes through.
        if (activeJob?.isActive == true && !isUserRefresh) {
            return
        }

        // Cancelling may not stop a response that has already arrived, which is why the request id
        // is checked again before any state is written.
        activeJob?.cancel()
        val requestId = requestCounter.incrementAndGet()

        activeJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                _isRefreshing.value = isUserRefresh

                // During a background reload with cached data, the current Success stays on
                // screen; a user refresh signals progress only through isRefreshing.
                if (!isUserRefresh && _cachedSchedules.value.isEmpty()) {
                    _timetableState.value = ResourceState.Loading
                }

                val response = apiClient.timetableApi.getTeacherTimetable()

                // Only process response if this is the most recent active request
                if (requestId == requestCounter.get()) {
                    if (response.isSuccessful) {
                        val apiBody = response.body()
                        // A null body or null data both become an empty list, which leads to the
                        // Empty state.
                        val schedules = apiBody?.data ?: emptyList()

                        if (schedules.isNotEmpty()) {
                            _cachedSchedules.value = schedules
                            _timetableState.value = ResourceState.Success(schedules)
                        } else {
                            // Emptying the cache means the next background load will show Loading
                            // again.
                            _cachedSchedules.value = emptyList()
                            _timetableState.value = ResourceState.Empty("No timetable has been assigned to you yet.")
                        }
                    } else {
                        val code = response.code()
                        // Only 401 and 403 become AuthError; 5xx and every other non-success code
                        // become ServerError, carrying the code.
                        when (code) {
                            401, 403 -> {
                                _timetableState.value = ResourceState.AuthError("Session expired. Please log in again.")
                            }
                            in 500..599 -> {
                                _timetableState.value = ResourceState.ServerError(code, "Server temporarily unavailable (HTTP $code).")
                            }
                            else -> {
                                _timetableState.value = ResourceState.ServerError(code, "Failed to load timetable (HTTP $code).")
                            }
                        }
                    }
                } else {
                    Log.d("TimetableViewModel", "Discarding stale response (id: $requestId != current: ${requestCounter.get()})")
                }
            } catch (e: Exception) {
                // Coroutine cancellation is rethrown so the coroutine ends as cancelled instead of
                // showing an error state.
                if (e is CancellationException) {
                    Log.d("TimetableViewModel", "Timetable fetch cancelled for requestId: $requestId")
                    throw e
                }

                // SocketTimeoutException is a subclass of IOException, so it must be matched first
                // or timeouts would appear as a generic network error.
                val errorState = when (e) {
                    is SocketTimeoutException -> {
                        ResourceState.Timeout("Connection timed out. Server may be warming up. Tap Retry to reconnect.")
                    }
                    is IOException -> {
                        ResourceState.NetworkError("Network connection error. Please check your internet connection.")
                    }
                    else -> {
                        ResourceState.NetworkError(e.localizedMessage ?: "Unexpected error occurred. Please try again.")
                    }
                }
                _timetableState.value = errorState
            } finally {
                // Cleared on every exit path, including errors and cancellation, unless a newer
                // request has taken over the flag.
                if (requestId == requestCounter.get()) _isRefreshing.value = false
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels any running fetch; the catch block rethrows the cancellation, so no error state
        // is written.
        activeJob?.cancel()
    }
}
