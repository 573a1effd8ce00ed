package com.peltetia.teacher.ui.screens.auth

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusDirection

/**
 * Keyboard action that moves focus to the field below the current one.
 */
internal class LoginMoveFocusDownAction(
    private val focusManager: androidx.compose.ui.focus.FocusManager
) : Function1<KeyboardActionScope, kotlin.Unit> {
    override fun invoke(scope: KeyboardActionScope) {
        focusManager.moveFocus(FocusDirection.Down)
    }
}
