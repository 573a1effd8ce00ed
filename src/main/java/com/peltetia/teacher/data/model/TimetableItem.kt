/*
 * Holds one timetable entry whose fields are all nullable and default to null, and turns them into
 * display strings. Each display method falls back through alternatives rather than failing on
 * missing data.
 */
package com.peltetia.teacher.data.model

/**
 * Timetable entry.
 */
data class TimetableItem(
    val id: String?              = null,

    // Class / section
    val classId: String?         = null,
    val className: String?       = null,
    val section: String?         = null,
    val semester: Int?           = null,

    // Subject
    val subjectId: String?       = null,
    val subjectName: String?     = null,
    val subjectCode: String?     = null,

    // Teacher
    val teacherId: String?       = null,
    val teacherName: String?     = null,

    // Schedule timing
    val dayOfWeek: String?       = null,
    val dayName: String?         = null,
    val periodNumber: Int?       = null,
    val startTime: String?       = null,
    val endTime: String?         = null,
    val startTimeFormatted: String? = null,
    val endTimeFormatted: String?   = null,
    val timeSlot: String?        = null,

    // Misc
    val roomNumber: String?      = null,
    val status: String?          = null
) {
    /**
     * dayName is used before dayOfWeek; if both are null the result is an empty string.
     */
    fun getDisplayDay(): String  = (dayName ?: dayOfWeek ?: "").trim().uppercase()

    /**
     * A null periodNumber shows as "Period 1".
     */
    fun getDisplayPeriod(): String = "Period ${periodNumber ?: 1}"

    fun getDisplayTime(): String {
        // A non-blank timeSlot takes priority over all the start and end fields.
        if (!timeSlot.isNullOrBlank()) return timeSlot
        val start = startTimeFormatted ?: startTime ?: ""
        val end   = endTimeFormatted   ?: endTime   ?: ""
        // Both times give "09:00 – 09:45", but a missing end returns only the start, e.g. "09:00".
        return if (start.isNotBlank() && end.isNotBlank()) "$start – $end" else start
    }

    fun getDisplayClass(): String {
        val cls = className?.takeIf { it.isNotBlank() }
        val sec = section?.takeIf { it.isNotBlank() }
        return when {
            // The section is added only when the name lacks it, so "10" with "A" gives "10 (A)",
            // while "10-A" stays unchanged.
            cls != null && sec != null && !cls.contains(sec) -> "$cls ($sec)"
            cls != null                                       -> cls
            // A section alone gives "Section B", and nothing at all gives "Class".
            sec != null                                       -> "Section $sec"
            else                                              -> "Class"
        }
    }
}
