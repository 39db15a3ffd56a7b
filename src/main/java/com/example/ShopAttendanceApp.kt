/*
 * Builds the app's root Compose UI. The theme wraps AppContent, which collects settings, employees
 * and today's attendance from one shared view model, derives the active employees and a present
 * count, and passes them to AppScreen. AppScreen shows one screen chosen by the remembered
 * ScreenState and gives each screen callbacks that change that state. Navigation is therefore a
 * plain state switch that starts at HOME. The derived values are recomputed from the latest
 * collected lists on every recomposition.
 */
package com.example

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.model.DailyAttendance
import com.example.data.model.Employee
import com.example.data.model.ShopSettings
import com.example.ui.screens.AdminDashboardScreen
import com.example.ui.screens.EmployeePunchScreen
import com.example.ui.screens.HomeScreen
import com.example.ui.theme.ShopAttendanceTheme
import com.example.ui.viewmodel.ShopAttendanceViewModel

@Composable
fun ShopAttendanceApp() {
    ShopAttendanceTheme {
        AppContent()
    }
}

@Composable
private fun AppContent() {
    // viewModel() returns the same instance for this owner across recompositions, so every screen
    // works against one shared view model.
    val viewModel: ShopAttendanceViewModel = viewModel()
    val settings by viewModel.settings.collectAsState()
    val allEmployees by viewModel.allEmployees.collectAsState()
    val todayAttendance by viewModel.todayAttendance.collectAsState()

    // remember keeps the current screen across recompositions but not across activity recreation,
    // so a configuration change returns to HOME.
    var currentScreen by remember { mutableStateOf(ScreenState.HOME) }

    // Calculate dynamic stats
    val activeEmployees = allEmployees.filter { it.isActive }
    // Only records whose status is exactly "P" are counted; for example, the statuses P, A, P give
    // a count of 2.
    val presentCount = todayAttendance.count {
        it.status == "P"
    }
    Surface(modifier = Modifier.fillMaxSize()) {
        AppScreen(
            activeEmployees,
            presentCount,
            viewModel,
            currentScreen,
            { currentScreen = it },
            settings,
            todayAttendance
        )
    }
}

@Composable
private fun AppScreen(
    activeEmployees: List<Employee>,
    presentCount: Int,
    viewModel: ShopAttendanceViewModel,
    currentScreen: ScreenState,
    onCurrentScreenChange: (ScreenState) -> Unit,
    settings: ShopSettings,
    todayAttendance: List<DailyAttendance>
) {
    when (currentScreen) {
        ScreenState.HOME -> {
            HomeScreen(
                settings = settings,
                totalEmployees = activeEmployees.size,
                presentCount = presentCount,
                onNavigateToPunch = { onCurrentScreenChange(ScreenState.PUNCH_MODE) },
                onNavigateToAdmin = { onCurrentScreenChange(ScreenState.ADMIN_DASHBOARD) }
            )
        }
        // Punch mode receives only active employees, not the full list.
        ScreenState.PUNCH_MODE -> {
            EmployeePunchScreen(
                viewModel = viewModel,
                settings = settings,
                employees = activeEmployees,
                todayAttendance = todayAttendance,
                onBack = { onCurrentScreenChange(ScreenState.HOME) }
            )
        }
        // The dashboard gets no lists from here and reads its data through the view model it is
        // given.
        ScreenState.ADMIN_DASHBOARD -> {
            AdminDashboardScreen(
                viewModel = viewModel,
                onBack = { onCurrentScreenChange(ScreenState.HOME) }
            )
        }
    }
}
