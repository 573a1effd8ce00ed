/*
 * Carries release metadata for one app build: version codes, download location, optional checksum,
 * size defaulting to zero.
 */
package com.peltetia.teacher.data.model

data class AppVersionInfo(
    val versionCode: Int,
    val versionName: String,
    val minVersionCode: Int,
    val downloadUrl: String,
    val releaseNotes: String?,
    val sha256: String?,
    val fileSizeBytes: Long = 0,
    val publishedAt: String?
)
