package com.peltetia.teacher.ui.screens.students

/**
 * Writes every edit straight into searchQuery, with no trimming or validation.
 */
internal class SearchQueryChange(private val searchQuery: androidx.compose.runtime.MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String) {
        searchQuery.value = it
    }
}
