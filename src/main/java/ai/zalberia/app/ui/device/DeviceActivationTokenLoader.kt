/*
 * Fetches the current token from the app-wide token provider; the result may be null.
 */
package ai.zalberia.app.ui.device

import ai.zalberia.app.core.AppGraph

internal class DeviceActivationTokenLoader {
    suspend fun loadToken(): String? = AppGraph.tokenProvider.getToken()
}
