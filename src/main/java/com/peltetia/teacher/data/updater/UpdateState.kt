/*
 * Models each stage of an app update as one case of a closed set, from checking and downloading to
 * a ready APK, up to date or error, so an exhaustive `when` must handle every case.
 */
package com.peltetia.teacher.data.updater

import com.peltetia.teacher.data.model.AppVersionInfo
import java.io.File

sealed interface UpdateState {
    data object Idle : UpdateState

    data object Checking : UpdateState

    data class UpdateAvailable(
        val info: AppVersionInfo
    ) : UpdateState

    data class Downloading(
        val progressPercent: Int,
        val bytesDownloaded: Long,
        val totalBytes: Long,
        val progressText: String
    ) : UpdateState

    data class ReadyToInstall(
        val apkFile: File,
        val info: AppVersionInfo
    ) : UpdateState

    data object Verifying : UpdateState

    data class UpToDate(
        val versionName: String,
        val versionCode: Int
    ) : UpdateState

    /**
     * A bare Error(message) is retryable and carries no version info, since canRetry defaults to
     * true and targetInfo to null.
     */
    data class Error(
        val message: String,
        val canRetry: Boolean = true,
        val targetInfo: AppVersionInfo? = null
    ) : UpdateState
}
