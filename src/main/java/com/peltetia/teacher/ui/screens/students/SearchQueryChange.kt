/*
 * Text-field change callback that copies each new query string into the shared searchQuery state.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.runtime.MutableState

internal class SearchQueryChange(private val searchQuery: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String) {
        searchQuery.value = it
    }
}
