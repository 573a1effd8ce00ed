/*
 * Closes the export dialog by setting the shared visibility flag to false when invoked.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.runtime.MutableState

internal class CloseExportDialogAction(
    private val showExportDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showExportDialog.value = false
    }
}
