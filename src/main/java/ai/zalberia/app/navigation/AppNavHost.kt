/*
 * Builds a navigation graph of five screens keyed by Destinations routes, always starting at
 * onboarding. Lambdas made here push devices and activation onto the controller's back stack and
 * pop it with navigateUp; no lambda here navigates to auth or main, which the caller's callbacks
 * must handle.
 */
package ai.zalberia.app.navigation

import ai.zalberia.app.ui.auth.AuthScreen
import ai.zalberia.app.ui.device.DeviceActivationScreen
import ai.zalberia.app.ui.device.MyDevicesScreen
import ai.zalberia.app.ui.main.MainScreen
import ai.zalberia.app.ui.onboarding.OnboardingScreen
import ai.zalberia.app.viewmodel.RootUiState

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

@Composable
fun AppNavHost(
    navController: NavHostController,
    uiState: RootUiState,
    onOnboardingFinished: () -> Unit,
    onAuthenticated: () -> Unit,
    onRequireAuth: () -> Unit,
) {
    NavHost(
        navController = navController,
        startDestination = Destinations.Onboarding.route,
        builder = {
            composable(Destinations.Onboarding.route) {
                OnboardingScreen(
                    onFinished = onOnboardingFinished,
                    onActivateDevice = remember(navController) {
                        { navController.navigate(Destinations.DeviceActivation.route) }
                    },
                )
            }
            composable(Destinations.Auth.route) {
                AuthScreen(onAuthenticated = onAuthenticated)
            }
            composable(Destinations.Main.route) {
                MainScreen(
                    onRequireAuth = onRequireAuth,
                    onOpenDevices = remember(navController) {
                        { navController.navigate(Destinations.Devices.route) }
                    },
                )
            }
            composable(Destinations.Devices.route) {
                MyDevicesScreen(
                    onBack = remember(navController) { onNavigateUp(navController) },
                    onOpenActivation = remember(navController) {
                        { navController.navigate(Destinations.DeviceActivation.route) }
                    },
                )
            }
            composable(Destinations.DeviceActivation.route) {
                // Activation is reachable from both onboarding and devices; navigateUp returns to
                // whichever of them pushed it.
                DeviceActivationScreen(
                    onBack = remember(navController) { onNavigateUp(navController) },
                )
            }
        },
    )
}

/**
 * Returns a lambda rather than navigating, so remember can cache it; the Boolean from navigateUp
 * is dropped.
 */
private fun onNavigateUp(navController: NavHostController): () -> Unit = {
    navController.navigateUp()
}
