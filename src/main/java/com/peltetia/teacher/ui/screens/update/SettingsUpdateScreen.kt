/*
 * Builds the settings screen as three cards stacked in a scrolling column under a top bar with a
 * back button. The cards cover the server URL, Bluetooth advertising and app updates. The
 * Bluetooth and update cards redraw from state collected off BleAdvertiserManager and
 * InAppUpdateManager. Their buttons call back into InAppUpdateManager, which changes that state
 * and so moves the update card to its next step. The update card chooses its content by a when
 * over UpdateState. A check or retry leads to an offered download, then progress with cancel, then
 * verification, then an install button.
 */
package com.peltetia.teacher.ui.screens.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peltetia.teacher.BuildConfig
import com.peltetia.teacher.R
import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.bluetooth.BleAdvertiserManager
import com.peltetia.teacher.data.security.SessionPreferences
import com.peltetia.teacher.data.updater.InAppUpdateManager
import com.peltetia.teacher.data.updater.UpdateState
import com.peltetia.teacher.ui.components.RenaissanceTopBar
import com.peltetia.teacher.ui.theme.AccentAmber
import com.peltetia.teacher.ui.theme.AccentGreen
import com.peltetia.teacher.ui.theme.AccentRed
import com.peltetia.teacher.ui.theme.PrimaryIndigo
import kotlinx.coroutines.launch

/**
 * Settings: server URL, BLE advertiser status and in-app updates. Everything shown comes from the
 * managers' flows, so the cards follow their state.
 */
@Composable
fun SettingsUpdateScreen(
    updateManager: InAppUpdateManager,
    bleAdvertiserManager: BleAdvertiserManager,
    sessionPreferences: SessionPreferences,
    apiClient: ApiClient,
    onNavigateBack: () -> Unit
) {
    // The check is tied to this screen's scope, so leaving the screen cancels it.
    val coroutineScope = rememberCoroutineScope()
    // The same state objects are passed on every recomposition, as UpdateDialogServerUrlContent
    // requires.
    val serverUrl = remember { mutableStateOf(sessionPreferences.getBaseUrl()) }
    // Starts false each time the screen enters composition. It is handed to
    // UpdateDialogServerUrlContent together with serverUrl and is not read anywhere else in this
    // function.
    val saveSuccess = remember { mutableStateOf(false) }
    // collectAsState() without an initial value is defined only for StateFlow, so the first frame
    // already shows each flow's current value rather than a placeholder.
    val isAdvertising by bleAdvertiserManager.isAdvertising.collectAsState()
    val currentUuid by bleAdvertiserManager.currentUuid.collectAsState()
    val advertisingError by bleAdvertiserManager.advertisingError.collectAsState()
    val updateState by updateManager.updateState.collectAsState()
    val statusMessage by updateManager.statusMessage.collectAsState()
    // Click handlers cannot suspend, so the check is launched as a coroutine in the screen's
    // scope. While the state is Checking, the buttons that call this are not composed.
    val checkForUpdates: () -> Unit = { coroutineScope.launch { updateManager.checkForUpdates() } }

    Scaffold(
        topBar = { RenaissanceTopBar(title = stringResource(R.string.title_settings), showBack = true, onBack = onNavigateBack) }
    ) { scaffoldPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(scaffoldPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SettingsCard("Server") { UpdateDialogServerUrlContent(serverUrl, saveSuccess, apiClient) }
            SettingsCard("Bluetooth") { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Green for advertising and amber for not advertising, with the same boolean
                // choosing both the label and the colour.
                Text(if (isAdvertising) "Advertising" else "Not advertising", color = if (isAdvertising) AccentGreen else AccentAmber, fontWeight = FontWeight.SemiBold)
                // The UUID line appears only while the advertiser reports one and is omitted when
                // it is null.
                currentUuid?.let { Text("UUID: $it", fontSize = 12.sp) }
                // An error line in red appears only when advertisingError is non-null, so clearing
                // it in the manager removes the line on the next recomposition.
                advertisingError?.let { Text(it, color = AccentRed, fontSize = 12.sp) }
                // Read on each recomposition; the adapter has no flow for these.
                Text("BLE supported: ${if (bleAdvertiserManager.isBleSupported()) "Yes" else "No"}", fontSize = 12.sp)
                Text("Bluetooth enabled: ${if (bleAdvertiserManager.isBluetoothEnabled()) "Yes" else "No"}", fontSize = 12.sp)
            } }
            // The children of this column change with the update state, while the version line and
            // the status message stay above them in every state.
            SettingsCard("App Updates") { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Both values are compiled into BuildConfig. With a version name of 1.4.0 and a
                // code of 9, this reads "Current version: v1.4.0 (9)".
                Text("Current version: v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", fontSize = 12.sp)
                statusMessage?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
                when (val state = updateState) {
                    // Idle, UpToDate and Error share one layout. error and target are null for the
                    // first two, so those states get "Check for Updates" with no browser link.
                    UpdateState.Idle, is UpdateState.UpToDate, is UpdateState.Error -> {
                        // Take an Error with canRetry true and no targetInfo. It is labelled
                        // "Retry", but its click runs the check, because the click needs both
                        // conditions to restart a download.
                        val error = state as? UpdateState.Error
                        val target = error?.targetInfo
                        // A retryable failed download restarts that download; anything else
                        // re-runs the check.
                        Button(
                            onClick = { if (error?.canRetry == true && target != null) updateManager.startDownload(target) else checkForUpdates() },
                            colors = ButtonDefaults.buttonColors(containerColor = PrimaryIndigo)
                        ) { Text(if (error?.canRetry == true) "Retry" else "Check for Updates") }
                        // The browser link is shown only for an Error that carries the targetInfo
                        // of the failed download.
                        if (target != null) {
                            TextButton(onClick = { updateManager.openDownloadInBrowser(target) }) { Text("Open in Browser") }
                        }
                    }
                    // A bare spinner replaces the button, so no new check or download can be
                    // started from here while checking.
                    UpdateState.Checking -> CircularProgressIndicator(Modifier.size(24.dp), color = PrimaryIndigo)
                    is UpdateState.UpdateAvailable -> {
                        Text("Version ${state.info.versionName}", fontWeight = FontWeight.Bold)
                        // Release notes are optional, and a null value leaves only the version
                        // line above the download button.
                        state.info.releaseNotes?.let { Text(it, fontSize = 12.sp) }
                        Button(
                            onClick = { updateManager.startDownload(state.info) },
                            colors = ButtonDefaults.buttonColors(containerColor = PrimaryIndigo)
                        ) { Text("Download & Install") }
                    }
                    is UpdateState.Downloading -> {
                        // progressPercent is on a 0–100 scale and the indicator expects 0–1, so 45
                        // draws as 0.45. The lambda form reads the value when drawing.
                        LinearProgressIndicator(progress = { state.progressPercent / 100f }, modifier = Modifier.fillMaxWidth(), color = PrimaryIndigo)
                        // progressText comes from the state as is and is shown as given.
                        Text(state.progressText, fontSize = 12.sp)
                        // Cancel goes straight to the manager. The card changes only when
                        // updateState emits the state that follows.
                        OutlinedButton(onClick = { updateManager.cancelDownload() }) { Text("Cancel") }
                    }
                    // Shown between download and install, with a spinner and a label but no action
                    // to take.
                    UpdateState.Verifying -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CircularProgressIndicator(Modifier.size(24.dp), color = PrimaryIndigo)
                        Text("Verifying…")
                    }
                    is UpdateState.ReadyToInstall -> Button(
                        onClick = { updateManager.triggerPackageInstall(state.apkFile) },
                        colors = ButtonDefaults.buttonColors(containerColor = AccentGreen)
                    ) { Text("Install") }
                }
            } }
        }
    }
}

// A titled card. The content pads itself, as UpdateDialogServerUrlContent already does.
@Composable
private fun SettingsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Full width, so every card spans the column regardless of its content's width.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // The title has start and top padding only, so the content below supplies its own side and
        // bottom spacing.
        Text(title, modifier = Modifier.padding(start = 16.dp, top = 16.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // The content runs in the Card's ColumnScope, so it stacks directly below the title.
        content()
    }
}
