/*
 * Creates a DashboardViewModel from the app-wide API client, session preferences and location
 * service, and ignores the creation extras it is given.
 */
package com.peltetia.teacher

import androidx.lifecycle.viewmodel.CreationExtras
import com.peltetia.teacher.ui.screens.dashboard.DashboardViewModel

class DashboardViewModelInitializer(private val app: RenaissanceTeacherApp) : (CreationExtras) -> DashboardViewModel {
        override fun invoke(extras: CreationExtras): DashboardViewModel = DashboardViewModel(app.apiClient, app.sessionPreferences, app.locationService)
}
