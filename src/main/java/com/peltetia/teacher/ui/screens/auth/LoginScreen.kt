/*
 * Renders the sign-in form and runs the login request. LoginScreen keeps all form state in
 * remembered MutableState holders and passes them, with the ApiClient and SessionPreferences, to
 * handler objects for typing, focus moves, the Done key and the sign-in button. performLogin
 * validates the fields and calls the auth API in the screen's scope. It then stores the session
 * and profile, or reports failure through the errorMessage and isLoading holders that the form
 * reads back.
 */
package com.peltetia.teacher.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.peltetia.teacher.R
import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.model.LoginRequest
import com.peltetia.teacher.data.model.LoginResponse
import com.peltetia.teacher.data.security.SessionPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * State is held with remember, not rememberSaveable, so typed text and errors are lost if the
 * screen leaves composition.
 */
@Composable
fun LoginScreen(
    apiClient: ApiClient,
    sessionPreferences: SessionPreferences,
    onLoginSuccess: () -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val showServerConfig = remember { mutableStateOf(false) }
    // Seeded once from the stored base URL. Later changes to the stored value do not reach this
    // field while it stays remembered.
    val serverUrl = remember { mutableStateOf(sessionPreferences.getBaseUrl()) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        Text("Faculty Sign In", color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedTextField(
            value = username.value,
            onValueChange = UsernameChangeHandler(username, errorMessage),
            label = { Text("Username") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = LoginMoveFocusDownAction(focusManager)),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = PasswordChangeHandler(password, errorMessage),
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = { PasswordVisibilityToggle(passwordVisible) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = PerformLoginAction(focusManager, coroutineScope, username, password, errorMessage, isLoading, apiClient, sessionPreferences, onLoginSuccess)
            ),
            modifier = Modifier.fillMaxWidth()
        )
        errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Disabled while isLoading is true, so the button cannot be pressed again until that flag
        // is cleared.
        Button(
            onClick = LoginClickHandler(coroutineScope, username, password, errorMessage, isLoading, apiClient, sessionPreferences, onLoginSuccess),
            enabled = !isLoading.value,
            modifier = Modifier.fillMaxWidth().height(52.dp)
        ) { LoginButtonContent(isLoading) }
        TextButton(onClick = { showServerConfig.value = !showServerConfig.value }) { Text("Server Settings") }
        if (showServerConfig.value) {
            OutlinedTextField(
                value = serverUrl.value,
                onValueChange = ServerUrlChangeHandler(serverUrl),
                label = { Text("Server URL") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Button(onClick = ApplyServerUrlHandler(apiClient, serverUrl, showServerConfig)) { Text("Apply") }
        }
    }
}

/**
 * Signs in, stores the session cookie, teacher profile and refresh token, then calls
 * onLoginSuccess. Any failure ends up in errorMessage.
 */
internal fun performLogin(
    coroutineScope: CoroutineScope,
    username: MutableState<String>,
    password: MutableState<String>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    apiClient: ApiClient,
    sessionPrefs: SessionPreferences,
    onLoginSuccess: () -> Unit
) {
    // Whitespace-only input counts as blank. The check runs before any coroutine starts, so no
    // request is made and isLoading is never set.
    if (username.value.isBlank() || password.value.isBlank()) {
        errorMessage.value = "Please enter your username and password."
        return
    }
    coroutineScope.launch {
        isLoading.value = true
        errorMessage.value = null
        try {
            // Only the username is trimmed. The password is sent exactly as typed, so leading or
            // trailing spaces count.
            val res = apiClient.authApi.login(LoginRequest(username.value.trim(), password.value))
            val body = res.body()
            // Success needs all three: a 2xx status, a parsed body and its success flag. A 200
            // reply with success false takes the error branch.
            if (res.isSuccessful && body != null && body.success) {
                val teacher = body.data?.teacher
                // Takes the whole first matching Set-Cookie value, attributes included; e.g.
                // "RENAISSANCE_SESSION=abc; Path=/" is stored as it stands. With no matching
                // header, the previously stored cookie is reused.
                val cookie = res.headers().values("Set-Cookie")
                    .firstOrNull { it.startsWith("RENAISSANCE_SESSION=") || it.startsWith("JSESSIONID=") }
                    ?: sessionPrefs.getSessionCookie().orEmpty()
                // Each field prefers the nested teacher object, then the top-level body. The name
                // finally falls back to the trimmed username, and the refresh token checks the top
                // level before data.
                sessionPrefs.saveSession(
                    cookie = cookie,
                    name = teacher?.name ?: body.displayName ?: username.value.trim(),
                    teacherId = teacher?.id ?: body.teacherId,
                    email = teacher?.email.orEmpty(),
                    department = teacher?.departmentName ?: teacher?.department ?: body.department,
                    refreshToken = body.refreshToken ?: body.data?.refreshToken
                )
                // Called only after saveSession, so the next screen finds the session already
                // stored.
                onLoginSuccess()
            } else {
                // A failed Retrofit response carries its JSON in errorBody rather than body, so
                // that is parsed as a LoginResponse. runCatching turns unreadable or non-JSON
                // error bodies into null.
                val serverMessage = body?.message ?: runCatching {
                    Gson().fromJson(res.errorBody()?.string(), LoginResponse::class.java)?.message
                }.getOrNull()
                // E.g. a 401 with no readable message shows "Login failed (HTTP 401)".
                errorMessage.value = serverMessage ?: "Login failed (HTTP ${res.code()})"
            }
        } catch (e: Exception) {
            // Thrown exceptions, such as network failures, end here and show the exception text or
            // a generic fallback.
            errorMessage.value = "Unable to reach the server: ${e.localizedMessage ?: "connection error"}"
        } finally {
            // Runs on every path, including success after onLoginSuccess, so the form is enabled
            // again.
            isLoading.value = false
        }
    }
}
