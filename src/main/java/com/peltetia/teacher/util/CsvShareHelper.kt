/*
 * Copies a downloaded CSV body into a cache file off the main thread, then hands it to the system
 * share sheet as a content URI with read permission granted to the receiving app.
 */
package com.peltetia.teacher.util

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

/**
 * Saves a downloaded CSV in the cache's csv_exports folder and offers it to other apps through the
 * app's FileProvider.
 */
object CsvShareHelper {

    suspend fun saveAndShareCsv(context: Context, body: ResponseBody, fileName: String) {
        val file = withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, "csv_exports").apply { mkdirs() }
            // The output stream truncates any earlier export of the same name, and use closes both
            // streams even when copying throws.
            File(dir, fileName).also { out -> body.byteStream().use { input -> out.outputStream().use { input.copyTo(it) } } }
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, fileName)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets this start from a non-Activity context.
        context.startActivity(Intent.createChooser(send, "Share $fileName").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
