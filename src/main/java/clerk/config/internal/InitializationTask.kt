package clerk.config.internal

import com.dradalin.api.ClerkConfigurationOptions
import com.dradalin.api.configuration.ConfigurationManager

/**
 * Loads the configuration with the INITIALIZATION reason.
 * @param manager ConfigurationManager instance
 * @param options Clerk configuration options
 * @param attempt Current attempt number
 */
private suspend fun InitializationTask(manager: ConfigurationManager, options: ClerkConfigurationOptions, attempt: Int) {
    // The attempt number is passed through unchanged, with the reason fixed to INITIALIZATION and
    // the flag set to false.
    manager.a(options, attempt, ConfigurationReason.INITIALIZATION, false)
}
