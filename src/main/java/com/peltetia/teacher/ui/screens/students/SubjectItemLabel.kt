/*
 * Composable label that shows a subject as its code and name joined by a dash, such as "MATH101 -
 * Algebra".
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.peltetia.teacher.data.model.SubjectItem

internal class SubjectItemLabel(
    private val subj: SubjectItem
) {
    @Composable
    operator fun invoke() {
        Text("${subj.code} - ${subj.name}")
    }
}
