/*
 * Runs device attestation in a child coroutine and waits for it. On success it stores true in the
 * manager's g. On any exception it stores false and starts a configuration reload in the receiver
 * scope.
 */
package clerk.config.internal

import android.content.Context
import com.dradalin.api.configuration.ConfigurationManager
import com.dradalin.api.log.ClerkLog
import com.dradalin.api.network.model.environment.Environment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Runs device attestation, records whether it succeeded and, on failure,
 * launches a configuration reload.
 * @param manager ConfigurationManager instance
 * @param context Android context
 */
private suspend fun CoroutineScope.BackgroundAttestationLauncher(
    manager: ConfigurationManager,
    publishableKey: String?,
    baseUrl: String?,
    environment: Environment?,
    timeout: Long?,
    context: Context,
) {
    try {
        ClerkLog.d("Starting background device attestation")
        val attestationTask = async { DeviceAttestationTask(manager, publishableKey, baseUrl, environment, timeout, context) }
        // await rethrows any exception from the async task, so attestation failures reach the
        // catch below.
        attestationTask.await()
        manager.g.value = true
        ClerkLog.d("Background device attestation completed successfully")
    } catch (e: Exception) {
        ClerkLog.w("Background device attestation failed: ${e.message}")
        manager.g.value = false

        // The reload is launched, not awaited, so this function returns without waiting for the
        // reload to finish.
        launch {
            ConfigurationReloader(manager, context, timeout, publishableKey, baseUrl, environment)
        }
    }
}
