/*
 * Click handler that collapses the subject dropdown by setting its expanded flag to false.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.runtime.MutableState

internal class CloseSubjectDropdown(
    private val subjectDropdownExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        subjectDropdownExpanded.value = false
    }
}
