package clerk.config.internal

import android.content.Context
import com.dradalin.api.configuration.ConfigurationManager
import com.dradalin.api.network.model.environment.Environment

/**
 * Passes the given values to the manager's suspend call.
 * @param manager ConfigurationManager instance
 * @param context Android context
 */
private suspend fun EnvironmentSyncTask(
    manager: ConfigurationManager,
    publishableKey: String?,
    baseUrl: String?,
    environment: Environment?,
    timeout: Long?,
    context: Context,
) {
    // The values are forwarded unchanged; this function returns only once the manager's suspend
    // call completes.
    manager.a(publishableKey, baseUrl, environment, timeout, context)
}
