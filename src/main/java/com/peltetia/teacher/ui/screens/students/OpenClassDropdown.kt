package com.peltetia.teacher.ui.screens.students

/**
 * Only opens the menu. Closing is done by CloseClassDropdown or the filter actions.
 */
internal class OpenClassDropdown(private val classDropdownExpanded: androidx.compose.runtime.MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        classDropdownExpanded.value = true
    }
}
