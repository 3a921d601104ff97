package clerk.config.internal

import android.content.Context
import com.dradalin.api.ClerkConfigurationOptions
import com.dradalin.api.configuration.ConfigurationManager
import com.dradalin.api.network.model.client.Client
import com.dradalin.api.network.model.environment.Environment

/**
 * Starts device attestation in the background from the attestation options and the client.
 * @param options Clerk configuration options
 * @param client Client object
 * @param manager ConfigurationManager instance
 * @param context Android context
 */
private suspend fun AttestationStarter(options: ClerkConfigurationOptions?, client: Client, manager: ConfigurationManager, environment: Environment?, context: Context) {
    // Both option values stay null when options or their b are missing, and are passed on as null.
    val timeout = options?.b?.b
    val publishableKey = options?.b?.a
    // This throws a NullPointerException if client.a is null, before attestation is launched.
    val baseUrl = client.a!!
    
    manager.launchDeviceAttestationInBackground(
        publishableKey,
        baseUrl,
        environment,
        timeout,
        context,
    )
}
