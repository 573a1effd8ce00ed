/*
 * Renders the current error message as small red padded text inside a column, and reading the
 * state value during composition redraws it whenever the message changes.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peltetia.teacher.ui.theme.AccentRed

internal class ErrorMessageText(
    private val errorMessage: MutableState<String?>
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        scope.run {
            // Requires a non-null message whenever this is composed.
            Text(errorMessage.value!!, Modifier.padding(10.dp), AccentRed, 12.sp)
        }
    }
}
