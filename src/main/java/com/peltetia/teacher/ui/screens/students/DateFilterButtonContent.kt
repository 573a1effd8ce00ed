/*
 * Draws the inside of a date-filter button in a Row: the current filter label, obtained through
 * readSelectedDateFilter, followed by a small dropdown arrow.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class DateFilterButtonContent(
    private val selectedDateFilter: MutableState<String>
) {
    @Composable
    operator fun RowScope.invoke() {
        // Kept to one line at 12 sp with an ellipsis, so a long label is cut off instead of
        // wrapping inside the button.
        Text(
            text = readSelectedDateFilter(selectedDateFilter),
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The icon is decorative, hence the null contentDescription, and it is sized at 16 dp to
        // match the small label.
        Icon(
            Icons.Default.ArrowDropDown,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }
}
