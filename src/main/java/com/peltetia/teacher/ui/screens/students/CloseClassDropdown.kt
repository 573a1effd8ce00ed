/*
 * Click handler that collapses the class dropdown by writing false into its shared expanded flag.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.runtime.MutableState

internal class CloseClassDropdown(private val classDropdownExpanded: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        classDropdownExpanded.value = false
    }
}
