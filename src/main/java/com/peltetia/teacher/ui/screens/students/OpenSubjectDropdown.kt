/*
 * Click handler that expands the subject dropdown by setting its expanded flag to true.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.runtime.MutableState

internal class OpenSubjectDropdown(
    private val subjectDropdownExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        subjectDropdownExpanded.value = true
    }
}
