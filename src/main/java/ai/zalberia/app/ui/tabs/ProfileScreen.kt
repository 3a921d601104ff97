/*
 * Composable pass-through that hands both callbacks unchanged to ProfileRoute and adds nothing of
 * its own.
 */
package ai.zalberia.app.ui.tabs

import ai.zalberia.app.feature.profile.ui.ProfileRoute
import androidx.compose.runtime.Composable

@Composable
fun ProfileScreen(
    onRequireAuth: () -> Unit,
    onOpenDevices: () -> Unit,
) {
    ProfileRoute(
        onRequireAuth = onRequireAuth,
        onOpenDevices = onOpenDevices,
    )
}
