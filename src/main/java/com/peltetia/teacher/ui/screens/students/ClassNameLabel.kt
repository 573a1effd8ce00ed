/*
 * Composable label for one class in the dropdown; it shows the class's display name, or "Sem
 * <semester> <section>" (e.g. "Sem 3 A") when that name is null.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.peltetia.teacher.data.model.ClassItem

internal class ClassNameLabel(private val cls: ClassItem) {
    @Composable
    operator fun invoke() = Text(text = cls.displayName ?: "Sem ${cls.semester} ${cls.section}")
}
