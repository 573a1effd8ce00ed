/*
 * Supplies the timetable's back action; popBackStack's Boolean result is discarded.
 */
package com.peltetia.teacher

import androidx.navigation.NavHostController

@Suppress("NOTHING_TO_INLINE")
internal inline fun NavHostController.PopBackFromTimetable(): () -> Unit = {
    popBackStack()
}
