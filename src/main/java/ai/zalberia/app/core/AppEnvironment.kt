package ai.zalberia.app.core

import java.net.URI

/**
 * The client configuration for this build: environment name, backend origins and the Clerk
 * publishable key.
 */
object AppEnvironment {
    /** The environment name of this build. */
    val envName: String = "release"

    /** The backend HTTP origin. */
    val apiBaseUrl: String = "https://api.backend.example".trimEnd(*charArrayOf())

    /** The origin the socket client connects to. */
    val socketBaseUrl: String = "https://api.backend.example".trimEnd(*charArrayOf())

    /** The Clerk publishable key passed to the Clerk SDK at startup. */
    val clerkPublishableKey: String = ""

    /**
     * The host part of [apiBaseUrl]; falls back to the whole [apiBaseUrl] when it can't be parsed or
     * has no host.
     */
    val apiHost: String by lazy {
        try {
            URI(AppEnvironment.apiBaseUrl).host
        } catch (_: Throwable) {
            null
        }?.takeIf { it.isNotBlank() } ?: AppEnvironment.apiBaseUrl
    }
}
