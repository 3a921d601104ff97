// Stand-in for the sign-in SDK: the configuration pieces the first commit's clerk/config/internal
// files call but came without.
package clerk.config.internal

import com.dradalin.api.Clerk
import com.dradalin.api.network.model.client.Client

enum class ConfigurationReason {
    INITIALIZATION,
}

/** The stand-in attests once Clerk is initialized, when attestation is enabled at all. */
internal suspend fun DeviceAttestationCheck(enabled: Boolean): Boolean = enabled && Clerk.isInitialized.value

/** No server: the client has no base URL to report. */
internal suspend fun ClientFetchTask(): Client = Client(a = null)
