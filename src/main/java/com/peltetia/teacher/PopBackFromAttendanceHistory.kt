/*
 * Supplies attendance history's back action; popBackStack's Boolean result is discarded.
 */
package com.peltetia.teacher

import androidx.navigation.NavHostController

@Suppress("NOTHING_TO_INLINE")
internal inline fun NavHostController.PopBackFromAttendanceHistory(): () -> Unit = {
    popBackStack()
}
