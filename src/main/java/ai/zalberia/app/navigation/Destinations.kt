/*
 * Each object gives the route string AppNavHost registers and navigates by, so every string must
 * be unique.
 */
package ai.zalberia.app.navigation

sealed class Destinations(val route: String) {
    data object Onboarding : Destinations("onboarding")
    data object Auth : Destinations("auth")
    data object Main : Destinations("main")
    data object Devices : Destinations("devices")
    data object DeviceActivation : Destinations("device_activation")
}
