/*
 * A no-argument callback that passes the held dialog state and true to writeShowExportDialog.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.runtime.MutableState

class OpenExportDialogAction(
    private val showExportDialog: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        writeShowExportDialog(showExportDialog, true)
    }
}
