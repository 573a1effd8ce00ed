/*
 * A keyboard action that ignores its scope and moves focus to the next field below, so the IME
 * action advances through the form.
 */
package com.peltetia.teacher.ui.screens.auth

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager

internal class LoginMoveFocusDownAction(
    private val focusManager: FocusManager
) : Function1<KeyboardActionScope, Unit> {
    override fun invoke(scope: KeyboardActionScope) {
        focusManager.moveFocus(FocusDirection.Down)
    }
}
