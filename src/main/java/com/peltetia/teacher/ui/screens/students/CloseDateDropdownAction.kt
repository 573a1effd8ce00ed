/*
 * A no-argument callback that hands the held dropdown state and false to
 * writeDateDropdownExpanded.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.runtime.MutableState

class CloseDateDropdownAction(
    private val dateDropdownExpanded: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        writeDateDropdownExpanded(dateDropdownExpanded, false)
    }
}
