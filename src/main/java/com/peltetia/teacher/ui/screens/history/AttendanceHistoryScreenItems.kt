/*
 * Shows attendance sessions as tappable cards in a lazy list, packaged as a function value that a
 * LazyColumn content block can call. Each call reads the session list from the shared
 * MutableState, and a tapped card passes its session id to the callback.
 */
package com.peltetia.teacher.ui.screens.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.peltetia.teacher.data.model.AttendanceSessionItem

internal class AttendanceHistoryScreenItems(
    private val sessionsState: MutableState<List<AttendanceSessionItem>>,
    private val onSelectSession: (String) -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // The list is read once so the row count and every index lookup use the same list.
        val sessions = sessionsState.value
        // Every row gets a null content type, so all rows share one reuse pool.
        val itemContentType: (AttendanceSessionItem) -> Any? = { null }
        // Each row's content type is looked up from the session at that index
        val contentType = { index: Int ->
            itemContentType(sessions[index])
        }
        // With a null key, rows are identified by position.
        lazyColumn.items(sessions.size, key = null, contentType = contentType) { index ->
            val session = sessions[index]
            // Matching ignores case, so "completed" also counts, and a null status gives false.
            val isCompleted = session.status.equals("COMPLETED", ignoreCase = true)
            Card(modifier = Modifier.fillMaxWidth().clickable {
                onSelectSession(session.id)
            }, shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface)) {
                // A null status shows as empty text, in the muted colour.
                Text(
                    text = session.status.orEmpty(),
                    color = if (isCompleted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
