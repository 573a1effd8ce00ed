/*
 * Draws the inside of the export button in two forms, a class that runs in a RowScope and a
 * RowScope extension function. Both show a spinner with an "Exporting..." label while the
 * isExporting flag is true, and a download icon with a label otherwise. Reading the flag during
 * composition recomposes the content when it flips.
 */
package com.peltetia.teacher.ui.screens.students

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the export button: a progress spinner while exporting, otherwise the export icon and label.
internal class ExportButtonContent(
    private val isExporting: MutableState<Boolean>
) {
    @Composable
    fun invoke(scope: RowScope) {
        scope.run {
            // The spinner is white and 16dp with a 6dp gap, and the idle icon carries a content
            // description matching its short label.
            if (isExporting.value) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                Spacer(Modifier.width(6.dp))
                Text("Exporting...", fontSize = 12.sp)
            } else {
                Icon(Icons.Default.FileDownload, "Export CSV", modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text("Export CSV", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Same switch as the class, but with an 8dp gap, 13sp text, an 18dp idle icon and a longer idle
 * label.
 */
@Composable
fun RowScope.ExportButtonContent(
    isExporting: MutableState<Boolean>
) {
    if (isExporting.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "Exporting...", fontSize = 13.sp)
    } else {
        // The icon has no content description, so accessibility services read only the label
        // beside it.
        Icon(
            imageVector = Icons.Default.FileDownload,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Export Student History CSV",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
