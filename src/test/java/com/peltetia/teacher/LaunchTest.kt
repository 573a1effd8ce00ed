/*
 * Launch tests: with no stored session the app opens on the sign-in screen, and signing in as the
 * stub's teacher reaches the dashboard, which shows the teacher's name, a class label (matched as
 * a substring) and the department.
 */
package com.peltetia.teacher

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class LaunchTest : AppTestBase() {
    @Test fun opensOnSignInWithoutStoredSession() {
        launch()
        compose.onNodeWithText("Renaissance Teacher").assertIsDisplayed()
        compose.onNodeWithText("Sign In").assertIsDisplayed()
    }

    @Test fun signInWithDataFileTeacherReachesDashboard() {
        signIn()
        waitForText("Dr. Priya Sharma")
        waitForText("CSE 5A", substring = true)
        compose.onNodeWithText("Computer Science").assertIsDisplayed()
    }
}
