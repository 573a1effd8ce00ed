package com.peltetia.teacher.ui.screens.students

/**
 * Dismiss handler: hides the menu without changing the selected class.
 */
internal class CloseClassDropdown(private val classDropdownExpanded: androidx.compose.runtime.MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        classDropdownExpanded.value = false
    }
}
