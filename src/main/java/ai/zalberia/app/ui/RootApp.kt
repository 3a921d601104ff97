/*
 * Hosts the app's root screen: it reads RootViewModel's state, points three AppGraph sync
 * coordinators at the signed-in user or clears them, and routes between the Onboarding, Auth and
 * Main destinations. A spinner shows until the state reports initialized, and only then is
 * AppNavHost composed. Navigation comes from two places, the route effect and the AppNavHost
 * callbacks, and both can act on the same state change.
 */
package ai.zalberia.app.ui

import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.navigation.AppNavHost
import ai.zalberia.app.navigation.Destinations
import ai.zalberia.app.viewmodel.RootViewModel
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController

@Composable
fun RootApp() {
    val controller = rememberNavController()
    val model: RootViewModel = viewModel()
    // Each new state emitted by the flow recomposes this function, and collection pauses while the
    // lifecycle is below STARTED.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val isSignedIn = uiState.isSignedIn
    val userId = uiState.userId
    
    // Use a small LaunchedEffect for global content sync management
    LaunchedEffect(isSignedIn, userId) {
        // Copying the id into a local val lets the null check smart-cast it, which the delegated
        // uiState property cannot do.
        val activeUserId = uiState.userId
        if (uiState.isSignedIn && activeUserId != null) {
            AppGraph.contentSyncCoordinator.setActiveUser(activeUserId)
            AppGraph.contentSocketCoordinator.start(activeUserId)
            AppGraph.deviceFileSyncCoordinator.setActiveUser(activeUserId)
        } else {
            // This branch also runs on first composition whenever the initial state is signed out
            // or has no id.
            AppGraph.contentSyncCoordinator.setActiveUser(null)
            AppGraph.contentSocketCoordinator.stop()
            AppGraph.deviceFileSyncCoordinator.setActiveUser(null)
        }
    }

    // Re-runs only when the initialized, sign-in or onboarding flags change, so the route is
    // re-derived then. Priority: signed in wins, then completed onboarding goes to Auth, else Onboarding.
    LaunchedEffect(uiState.isInitialized, isSignedIn, uiState.onboardingCompleted) {
        // Before initialization the NavHost is not composed, so the controller has no graph to
        // navigate in.
        if (!uiState.isInitialized) return@LaunchedEffect
        val currentRoute = controller.currentDestination?.route
        val targetRoute = when {
            uiState.isSignedIn -> Destinations.Main.route
            uiState.onboardingCompleted -> Destinations.Auth.route
            else -> Destinations.Onboarding.route
        }
        // Skips duplicate navigation: after onOnboardingFinished has already gone to Auth, the
        // effect re-runs on the onboarding flag, sees Auth as current and does nothing.
        if (currentRoute != targetRoute) {
            controller.navigate(targetRoute) {
                // popUpTo(0) is the idiom for emptying the back stack, so Back from the target
                // does not return to the earlier flow.
                popUpTo(0)
                launchSingleTop = true
            }
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        if (!uiState.isInitialized) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            AppNavHost(
                navController = controller,
                uiState = uiState,
                onOnboardingFinished = {
                    model.markOnboardingCompleted()
                    controller.navigate(Destinations.Auth.route) {
                        // Inclusive pop removes Onboarding itself, so Back from Auth cannot reopen
                        // it.
                        popUpTo(Destinations.Onboarding.route) { inclusive = true }
                        launchSingleTop = true
                    }
                },
                onAuthenticated = {
                    model.markOnboardingCompleted()
                    controller.navigate(Destinations.Main.route) {
                        popUpTo(0)
                        launchSingleTop = true
                    }
                },
                onRequireAuth = {
                    controller.navigate(Destinations.Auth.route) {
                        // Removes Main and anything above it, so Back from Auth cannot reach
                        // signed-in screens.
                        popUpTo(Destinations.Main.route) { inclusive = true }
                        launchSingleTop = true
                    }
                }
            )
        }
    }
}
