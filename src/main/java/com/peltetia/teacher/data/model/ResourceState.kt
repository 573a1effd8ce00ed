package com.peltetia.teacher.data.model

/**
 * Generic resource state wrapper for UI-facing data or operation results.
 *
 * Usage:
 *   when (state) {
 *     is ResourceState.Success -> show(state.data)
 *     is ResourceState.Loading -> showSpinner()
 *     is ResourceState.Empty   -> showEmptyState()
 *     is ResourceState.Idle    -> Unit
 *     is ResourceState.* error -> showError(state.message)
 *   }
 */
sealed class ResourceState<out T> {
    data class Success<T>(val data: T) : ResourceState<T>()
    /**
     * Typed as Nothing so, through the out variance, these states fit any ResourceState<T>.
     */
    object Idle : ResourceState<Nothing>()
    object Loading : ResourceState<Nothing>()
    data class Empty(val message: String = "No data available") : ResourceState<Nothing>()
    data class NetworkError(val message: String) : ResourceState<Nothing>()
    data class ServerError(val code: Int, val message: String) : ResourceState<Nothing>()
    data class Timeout(val message: String) : ResourceState<Nothing>()
    data class AuthError(val message: String = "Session expired. Please log in again.") : ResourceState<Nothing>()

    val isSuccess get() = this is Success
    val isLoading get() = this is Loading
    val isEmpty get() = this is Empty
    /**
     * Idle, Loading, Empty and Success never count as errors.
     */
    val isError get() = this is NetworkError || this is ServerError || this is Timeout || this is AuthError

    /**
     * A null result cannot tell a non-Success state from Success holding null.
     */
    fun getDataOrNull(): T? = if (this is Success) data else null
    /**
     * Empty's message is never returned here.
     */
    fun getErrorMessageOrNull(): String? = when (this) {
        is NetworkError -> message
        is ServerError -> message
        is Timeout -> message
        is AuthError -> message
        else -> null
    }
}
