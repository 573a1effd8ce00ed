/*
 * Click handler that opens the class dropdown by setting its shared expanded flag to true.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.runtime.MutableState

internal class OpenClassDropdown(private val classDropdownExpanded: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        classDropdownExpanded.value = true
    }
}
