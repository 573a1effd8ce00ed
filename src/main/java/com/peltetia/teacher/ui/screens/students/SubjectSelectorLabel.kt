/*
 * Draws the collapsed subject selector: the selected subject's code, or "All Subjects" when
 * nothing is selected, followed by a small drop-down arrow icon. Both are placed in the caller's
 * row.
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
import com.peltetia.teacher.data.model.SubjectItem

@Composable
internal fun RowScope.SubjectSelectorLabel(selectedSubject: MutableState<SubjectItem?>) {
    val subj = selectedSubject.value
    // Only the code is shown, not the name, and the text is held to one line with an ellipsis so
    // it fits the small selector.
    val displayText = subj?.code ?: "All Subjects"
    Text(
        text = displayText,
        fontSize = 12.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
    Icon(
        Icons.Default.ArrowDropDown,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
}
