/*
 * Trailing icon for the search field that shows a close button only while the query is non-empty.
 * Tapping it empties the query, and the next recomposition then hides the button.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SearchTrailingIcon(private val searchQuery: MutableState<String>) {
    @Composable
    operator fun invoke() {
        if (searchQuery.value.isNotEmpty()) {
            // remember keeps a single click lambda across recompositions.
            IconButton(onClick = remember { { searchQuery.value = "" } }) {
                Icon(imageVector = Icons.Default.Close, contentDescription = "Clear")
            }
        }
    }
}
