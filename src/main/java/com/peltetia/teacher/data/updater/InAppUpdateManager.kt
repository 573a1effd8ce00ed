/*
 * Checks a server for a newer build of this app, downloads its APK into the cache, verifies it and
 * hands it to the system package installer. The usual order is checkForUpdates, which returns the
 * newer AppVersionInfo or null, then startDownload with that info. startDownload ends by calling
 * triggerPackageInstall on its own. Progress and results are published through StateFlows that the
 * UI observes: updateState carries the overall phase, and the other flows mirror single parts of
 * it. cancelDownload and openDownloadInBrowser are side paths from the same state.
 */
package com.peltetia.teacher.data.updater

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.peltetia.teacher.BuildConfig
import com.peltetia.teacher.data.api.ApiClient
import com.peltetia.teacher.data.model.AppVersionInfo
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class InAppUpdateManager(
    private val context: Context,
    private val apiClient: ApiClient
) {
    /**
     * Coroutines launched here start on the main thread, so every flow write outside a
     * withContext(Dispatchers.IO) block happens there; network and file work is switched to IO
     * explicitly.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Phase of the update flow, moving through Idle, Checking, UpdateAvailable or UpToDate,
     * Downloading, Verifying, ReadyToInstall or Error; the narrower flows below are set alongside
     * it.
     */
    private val _updateState = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val updateState: StateFlow<UpdateState> = _updateState.asStateFlow()

    private val _availableUpdate = MutableStateFlow<AppVersionInfo?>(null)
    val availableUpdate: StateFlow<AppVersionInfo?> = _availableUpdate.asStateFlow()

    private val _isDownloading = MutableStateFlow(false)
    val isDownloading: StateFlow<Boolean> = _isDownloading.asStateFlow()

    private val _downloadProgress = MutableStateFlow(0)
    val downloadProgress: StateFlow<Int> = _downloadProgress.asStateFlow()

    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()

    private val _downloadedApkFile = MutableStateFlow<File?>(null)
    val downloadedApkFile: StateFlow<File?> = _downloadedApkFile.asStateFlow()

    /**
     * Handle of the most recent download; the catch block in startDownload compares its own Job
     * against this to tell whether a newer download has replaced it.
     */
    private var downloadJob: Job? = null

    /**
     * Suspends the caller while the request runs on IO, then sets the flows and returns the newer
     * version info, or null when the app is current or the check fails.
     */
    suspend fun checkForUpdates(): AppVersionInfo? {
        _updateState.value = UpdateState.Checking
        _statusMessage.value = "Checking for application updates..."

        return try {
            val response = withContext(Dispatchers.IO) {
                apiClient.appVersionApi.getLatestVersion()
            }

            if (response.isSuccessful && response.body() != null) {
                val latest = response.body()!!
                // Version code of the installed build
                val currentCode = BuildConfig.VERSION_CODE

                // Only a strictly higher code counts as an update: with installed code 41, a
                // server code of 42 gives UpdateAvailable, while 41 or 40 gives UpToDate.
                if (latest.versionCode > currentCode) {
                    _availableUpdate.value = latest
                    _statusMessage.value = "New version v${latest.versionName} is available."
                    _updateState.value = UpdateState.UpdateAvailable(latest)
                    latest
                } else {
                    _availableUpdate.value = null
                    _statusMessage.value = "App is up to date (v${BuildConfig.VERSION_NAME})."
                    _updateState.value = UpdateState.UpToDate(BuildConfig.VERSION_NAME, currentCode)
                    null
                }
            } else {
                val errMsg = "Unable to check updates: server responded HTTP ${response.code()}."
                _availableUpdate.value = null
                _statusMessage.value = errMsg
                _updateState.value = UpdateState.Error(errMsg)
                null
            }
        } catch (e: Exception) {
            // Any thrown exception, including a network failure, ends as an Error state; the
            // fallback text covers exceptions that carry no message.
            val errMsg = "Update check failed: ${e.localizedMessage ?: "Connection error"}"
            _availableUpdate.value = null
            _statusMessage.value = errMsg
            _updateState.value = UpdateState.Error(errMsg)
            null
        }
    }

    /**
     * Starts a background download, and the isDownloading flag turns away a second call while one
     * runs; the work goes download, size check, ZIP header check, package name check, signature
     * check, move to the final name, then install.
     */
    fun startDownload(updateInfo: AppVersionInfo) {
        if (_isDownloading.value) {
            Log.w(TAG, "Download already in progress")
            return
        }

        // Cancels a job that may still be winding down after cancelDownload cleared the flag, so
        // at most one download writes state at a time.
        downloadJob?.cancel()
        downloadJob = scope.launch {
            _isDownloading.value = true
            _downloadProgress.value = 0
            _statusMessage.value = "Initiating APK download for v${updateInfo.versionName}..."
            _updateState.value = UpdateState.Downloading(0, 0, 0, "Connecting to update server...")

            val cacheDir = File(context.cacheDir, "apk_updates")
            cacheDir.mkdirs()

            // The timestamp gives each attempt its own temp file, so a replaced job deleting its
            // temp file cannot remove the file of the job that replaced it.
            val tempFile = File(cacheDir, "download_temp_${System.currentTimeMillis()}.apk")
            val finalFileName = "renaissance-teacher-v${updateInfo.versionName}.apk"
            val finalFile = File(cacheDir, finalFileName)

            try {
                withContext(Dispatchers.IO) {
                    // Prepare download URL
                    val downloadPath = updateInfo.downloadUrl ?: "/api/public/app/download"
                    val fullUrl = if (downloadPath.startsWith("http")) {
                        downloadPath
                    } else {
                        val base = apiClient.sessionPrefs.getBaseUrl()
                        val normalizedBase = if (base.endsWith("/") && downloadPath.startsWith("/")) {
                            base + downloadPath.substring(1)
                        } else if (!base.endsWith("/") && !downloadPath.startsWith("/")) {
                            "$base/$downloadPath"
                        } else {
                            base + downloadPath
                        }
                        normalizedBase
                    }

                    Log.i(TAG, "Streaming APK from: $fullUrl")

                    // Execute download call
                    val response = apiClient.appVersionApi.downloadApkFromUrl(fullUrl)
                    if (!response.isSuccessful) {
                        throw java.io.IOException("Server returned HTTP ${response.code()} (${response.message()})")
                    }

                    val body = response.body() ?: throw java.io.IOException("Update server returned empty body")
                    // A non-positive length is treated as unknown below: the percentage stays 0
                    // and the text shows only the bytes received so far.
                    val contentLength = body.contentLength()
                    val inputStream = body.byteStream()

                    // Stream to temp file; the body is closed on every exit, cancellation included.
                    if (tempFile.exists()) tempFile.delete()
                    body.use { FileOutputStream(tempFile).use { outputStream ->
                        val buffer = ByteArray(16384) // 16KB chunks
                        var bytesRead: Int
                        var totalBytesRead = 0L
                        // Starting at 0 makes the first chunk always publish progress.
                        var lastProgressUpdateTime = 0L

                        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                            outputStream.write(buffer, 0, bytesRead)
                            totalBytesRead += bytesRead

                            val currentTime = System.currentTimeMillis()
                            // Progress is posted at most about every 120 ms, plus once more when
                            // the byte count reaches the declared length, so the bar ends at 100%
                            // even if the last chunk arrives within the interval.
                            if (currentTime - lastProgressUpdateTime > 120 || (contentLength > 0 && totalBytesRead == contentLength)) {
                                lastProgressUpdateTime = currentTime

                                // For example, 5,242,880 of 20,971,520 bytes gives 524,288,000 /
                                // 20,971,520 = 25 percent; the multiply is done in Long before
                                // dividing.
                                val progressPercent = if (contentLength > 0) {
                                    ((totalBytesRead * 100) / contentLength).toInt().coerceIn(0, 100)
                                } else 0

                                val sizeMb = String.format("%.2f MB", totalBytesRead / (1024f * 1024f))
                                val totalSizeMb = if (contentLength > 0) {
                                    String.format("%.2f MB", contentLength / (1024f * 1024f))
                                } else "Unknown size"

                                val textProgress = if (contentLength > 0) {
                                    "$progressPercent% ($sizeMb / $totalSizeMb)"
                                } else {
                                    "Downloading: $sizeMb"
                                }

                                // The flows are written on the main thread even though the copy
                                // loop runs on IO; this switch is also where a cancelled job gets
                                // its CancellationException.
                                withContext(Dispatchers.Main) {
                                    _downloadProgress.value = progressPercent
                                    _statusMessage.value = "Downloading update: $textProgress"
                                    _updateState.value = UpdateState.Downloading(progressPercent, totalBytesRead, contentLength, textProgress)
                                }
                            }
                        }
                        outputStream.flush()
                    } }

                    // Switch to Verifying steps
                    withContext(Dispatchers.Main) {
                        // The checks below run on the IO thread and throw IOException on any
                        // failure, so every rejection ends in the catch block with the temp file
                        // deleted.
                        _statusMessage.value = "Verifying APK integrity & signature..."
                        _updateState.value = UpdateState.Verifying
                    }

                    // Check structural viability
                    if (tempFile.length() < 1_000_000L) {
                        // Files under 1,000,000 bytes are rejected before any parsing.
                        throw java.io.IOException("Downloaded file is incomplete (${tempFile.length()} bytes)")
                    }

                    // Verify ZIP file format header (APK magic bytes: "PK\x03\x04")
                    FileInputStream(tempFile).use { fis ->
                        val headerBytes = ByteArray(4)
                        val readCount = fis.read(headerBytes)
                        if (readCount != 4 || headerBytes[0] != 0x50.toByte() || headerBytes[1] != 0x4B.toByte() ||
                            headerBytes[2] != 0x03.toByte() || headerBytes[3] != 0x04.toByte()
                        ) {
                            throw java.io.IOException("Corrupt download: file does not match APK/ZIP format")
                        }
                    }

                    // Parse the archive manifest and check it belongs to this app
                    val archiveInfo = context.packageManager.getPackageArchiveInfo(tempFile.absolutePath, PackageManager.GET_ACTIVITIES)
                        ?: throw java.io.IOException("Android package manager could not parse APK manifest")

                    // A well-formed APK for another application is rejected here, before the
                    // signature comparison.
                    if (archiveInfo.packageName != context.packageName) {
                        throw java.io.IOException("Package mismatch: expected ${context.packageName}, got ${archiveInfo.packageName}")
                    }

                    // Check the archive is signed with the installed app's signing certificate
                    if (!isSignedLikeInstalledApp(tempFile.absolutePath)) {
                        throw java.io.IOException("Signature mismatch: APK is not signed with this app's certificate")
                    }

                    // Move to final cached file path
                    if (finalFile.exists()) finalFile.delete()
                    // If renaming fails, the file is copied and the temp file deleted, so the APK
                    // still ends at the final path.
                    if (!tempFile.renameTo(finalFile)) {
                        tempFile.copyTo(finalFile, overwrite = true)
                        tempFile.delete()
                    }
                }

                // Download & verification complete!
                _isDownloading.value = false
                _downloadProgress.value = 100
                _downloadedApkFile.value = finalFile
                // The size uses integer division, so a 23,500,000-byte file is reported as 22 MB.
                val readyMsg = "v${updateInfo.versionName} downloaded & verified (${(finalFile.length() / (1024 * 1024))} MB). Ready to install."
                _statusMessage.value = readyMsg
                _updateState.value = UpdateState.ReadyToInstall(finalFile, updateInfo)

                // Start installer automatically
                triggerPackageInstall(finalFile)
            } catch (e: Exception) {
                // A job replaced by a newer download only removes its own temp file, leaving the
                // flags and state to the new one.
                if (downloadJob !== coroutineContext[Job]) { tempFile.delete(); return@launch }
                // Only the current job resets the flags, because a replaced job has already
                // returned above.
                _isDownloading.value = false
                _downloadProgress.value = 0
                if (tempFile.exists()) tempFile.delete()

                // Cancellation returns the state to UpdateAvailable with the same info, so the UI
                // can offer the download again; other exceptions become an Error that keeps
                // updateInfo.
                if (e is CancellationException) {
                    _statusMessage.value = "Download cancelled by user."
                    _updateState.value = UpdateState.UpdateAvailable(updateInfo)
                } else {
                    val errMsg = "Download failed: ${e.localizedMessage ?: e.message ?: "Network error"}"
                    Log.e(TAG, "APK download failed", e)
                    _statusMessage.value = errMsg
                    _updateState.value = UpdateState.Error(errMsg, true, updateInfo)
                }
            }
        }
    }

    /**
     * Compares the archive's signers with the installed app's signers; returns false whenever
     * either side's signing data is missing or empty.
     */
    private fun isSignedLikeInstalledApp(archivePath: String): Boolean {
        val pm = context.packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNING_CERTIFICATES)?.signingInfo ?: return false
            val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo ?: return false
            val installedSigners = installed.apkContentsSigners
            if (installedSigners.isNullOrEmpty()) return false
            // With several signers, both sets must match exactly: archive {A, B} against installed
            // {A, B} passes, {A} against {A, B} fails.
            if (archive.hasMultipleSigners()) {
                val archiveSigners = archive.apkContentsSigners
                !archiveSigners.isNullOrEmpty() && archiveSigners.toSet() == installedSigners.toSet()
            } else {
                // With one signer, the archive passes if any installed signer appears in its
                // certificate history, so an archive signed with a rotated key whose history
                // includes the installed certificate is accepted.
                val archiveHistory = archive.signingCertificateHistory
                !archiveHistory.isNullOrEmpty() && installedSigners.any { it in archiveHistory }
            }
        } else {
            // Below API 28 only the deprecated signatures arrays exist, and they must match as
            // sets.
            @Suppress("DEPRECATION")
            val archiveSigners = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES)?.signatures
            @Suppress("DEPRECATION")
            val installedSigners = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
            !archiveSigners.isNullOrEmpty() && !installedSigners.isNullOrEmpty() &&
                archiveSigners.toSet() == installedSigners.toSet()
        }
    }

    /**
     * Clears the flags at once; the job's catch block then reaches its CancellationException at
     * its next suspension point and, still being the current job, sets the cancelled message and
     * UpdateAvailable.
     */
    fun cancelDownload() {
        if (_isDownloading.value) {
            downloadJob?.cancel()
            _isDownloading.value = false
            _downloadProgress.value = 0
            _statusMessage.value = "Download cancelled."
        }
    }

    /**
     * Also callable from the UI, for example after the user grants install permission; an empty or
     * missing file gives an Error state without launching anything.
     */
    fun triggerPackageInstall(apkFile: File) {
        if (!apkFile.exists() || apkFile.length() == 0L) {
            _statusMessage.value = "Error: APK file not found on device storage."
            _updateState.value = UpdateState.Error("APK file missing on device storage.")
            return
        }

        // The authority must match a FileProvider declared by the app, and the file's directory
        // must be covered by its paths, otherwise getUriForFile throws and the catch reports an
        // Error.
        val authority = "${context.packageName}.provider"
        val contentUri: Uri
        try {
            contentUri = FileProvider.getUriForFile(context, authority, apkFile)
        } catch (e: Exception) {
            val errMsg = "FileProvider failed to generate content URI: ${e.message}"
            Log.e(TAG, errMsg, e)
            _statusMessage.value = errMsg
            _updateState.value = UpdateState.Error(errMsg)
            return
        }

        Log.i(TAG, "Launching Android Package Installer with URI: $contentUri")
        
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(contentUri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; the new-task flag is needed
            // because the context may not be an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            // Check if package install is permitted
            val packageManager = context.packageManager
            // When the app may not install packages yet, the settings screen for this app is
            // opened instead and the method returns; installing then needs a second call after the
            // user allows it.
            if (!packageManager.canRequestPackageInstalls()) {
                Log.w(TAG, "Install permission not yet granted; opening system settings...")
                val permissionIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${context.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(permissionIntent)
                _statusMessage.value = "Please allow installation from Renaissance Teacher in Settings, then tap Install."
                return
            }

            context.startActivity(installIntent)
            _statusMessage.value = "Package installer launched."
        } catch (e: Exception) {
            val errMsg = "Failed to launch package installer: ${e.message}"
            Log.e(TAG, errMsg, e)
            _statusMessage.value = errMsg
            _updateState.value = UpdateState.Error(errMsg)
        }
    }

    /**
     * Fallback that hands the same download URL to a browser, joined from the base URL by the same
     * rules as in startDownload; a launch failure is only logged and changes no state.
     */
    fun openDownloadInBrowser(updateInfo: AppVersionInfo) {
        val downloadPath = updateInfo.downloadUrl ?: "/api/public/app/download"
        val fullUrl = if (downloadPath.startsWith("http")) {
            downloadPath
        } else {
            val base = apiClient.sessionPrefs.getBaseUrl()
            if (base.endsWith("/") && downloadPath.startsWith("/")) {
                base + downloadPath.substring(1)
            } else if (!base.endsWith("/") && !downloadPath.startsWith("/")) {
                "$base/$downloadPath"
            } else {
                base + downloadPath
            }
        }
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(browserIntent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch browser: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "InAppUpdateManager"
    }
}
