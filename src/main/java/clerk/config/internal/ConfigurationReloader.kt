package clerk.config.internal

import android.content.Context
import com.dradalin.api.configuration.ConfigurationManager
import com.dradalin.api.network.model.environment.Environment

/**
 * Runs the configuration load for the given values, starting at attempt zero.
 * @param manager ConfigurationManager instance
 * @param context Android context
 */
internal suspend fun ConfigurationReloader(
    manager: ConfigurationManager,
    context: Context,
    timeout: Long?,
    publishableKey: String?,
    baseUrl: String?,
    environment: Environment?,
) {
    // Passing zero starts a fresh attempt count, so a reload is never treated as a continuation of
    // earlier retries.
    manager.a(context, timeout, publishableKey, baseUrl, environment, 0)
}
