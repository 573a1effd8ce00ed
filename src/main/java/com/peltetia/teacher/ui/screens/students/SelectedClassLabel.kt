/*
 * Composable content for the class dropdown button. It shows the chosen class as "Sem <semester>
 * <section>", or "All Classes" when none is selected, followed by a small arrow icon.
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
import com.peltetia.teacher.data.model.ClassItem

internal class SelectedClassLabel(private val selectedClass: MutableState<ClassItem?>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Unlike ClassNameLabel, this ignores displayName; maxLines and Ellipsis keep the label on
        // one truncated line.
        Text(text = selectedClass.value?.let { "Sem ${it.semester} ${it.section}" } ?: "All Classes", fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Icon(imageVector = Icons.Default.ArrowDropDown, contentDescription = null, modifier = Modifier.size(16.dp))
    }
}
