package clerk.config.internal

import com.dradalin.api.ClerkConfigurationOptions
import com.dradalin.api.configuration.ConfigurationManager

/**
 * Loads the configuration again with the attempt number incremented.
 * @param manager ConfigurationManager instance
 * @param options Clerk configuration options
 * @param attempt Current attempt number
 */
private suspend fun RetryConfigurationLoader(manager: ConfigurationManager, options: ClerkConfigurationOptions, attempt: Int) {
    // The attempt count is raised by one here, so each retry reaches the manager with a higher
    // attempt number.
    manager.a(options, attempt + 1)
}
