package clerk.config.internal

import android.content.Context
import com.dradalin.api.configuration.ConfigurationManager
import com.dradalin.api.network.model.environment.Environment

/**
 * Executes device attestation through the manager.
 * @param manager ConfigurationManager instance
 * @param context Android context
 */
internal suspend fun DeviceAttestationTask(
    manager: ConfigurationManager,
    publishableKey: String?,
    baseUrl: String?,
    environment: Environment?,
    timeout: Long?,
    context: Context,
) {
    // The arguments are forwarded in the same order they were received; a failure here propagates
    // to the caller.
    manager.a(publishableKey, baseUrl, environment, timeout, context)
}
