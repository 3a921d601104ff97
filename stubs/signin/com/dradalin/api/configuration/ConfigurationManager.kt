// Stand-in for the sign-in SDK: loads its configuration. No server: a load applies the given
// environment and marks Clerk initialized; device attestation has no service to ask and succeeds
// when there is a publishable key to attest with.
package com.dradalin.api.configuration

import android.content.Context
import clerk.config.internal.ConfigurationReason
import com.dradalin.api.Clerk
import com.dradalin.api.ClerkConfigurationOptions
import com.dradalin.api.log.ClerkLog
import com.dradalin.api.network.model.environment.Environment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class ConfigurationManager {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Whether the latest device attestation succeeded. */
    val g = MutableStateFlow(false)

    /** Loads the configuration; attempt counts the retries before this one. */
    suspend fun a(
        context: Context,
        timeout: Long?,
        publishableKey: String?,
        baseUrl: String?,
        environment: Environment?,
        attempt: Int,
    ) {
        ClerkLog.d("Loading configuration, attempt $attempt")
        if (environment != null) Clerk.environment = environment
        Clerk.initialize(context, publishableKey.orEmpty())
    }

    /** Loads the configuration from [options]; reason is null for a retry. */
    suspend fun a(
        options: ClerkConfigurationOptions,
        attempt: Int,
        reason: ConfigurationReason? = null,
        flag: Boolean = false,
    ) {
        ClerkLog.d("Loading configuration (${reason ?: "retry"}), attempt $attempt")
        Clerk.markInitialized()
    }

    /** Device attestation; throws when there is nothing to attest with. */
    suspend fun a(publishableKey: String?, baseUrl: String?, environment: Environment?, timeout: Long?, context: Context) {
        check(!publishableKey.isNullOrBlank()) { "no publishable key to attest with" }
        ClerkLog.d("Device attested")
    }

    /** Refreshes the current session: the stand-in issues every token fresh, so it only checks one is there. */
    suspend fun a() {
        ClerkLog.d(if (Clerk.session != null) "Session refreshed" else "No session to refresh")
    }

    fun launchDeviceAttestationInBackground(
        publishableKey: String?,
        baseUrl: String?,
        environment: Environment?,
        timeout: Long?,
        context: Context,
    ) {
        scope.launch {
            g.value = runCatching {
                withTimeout(timeout ?: Long.MAX_VALUE) { a(publishableKey, baseUrl, environment, timeout, context) }
            }.isSuccess
        }
    }
}
