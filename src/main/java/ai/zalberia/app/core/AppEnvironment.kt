package ai.zalberia.app.core

import java.net.URI

/**
 * The client configuration for this build: environment name, backend origins and the Clerk
 * publishable key.
 */
object AppEnvironment {
    /** The environment name of this build. */
    val envName: String = "release"

    /** The backend HTTP origin; the system property `zalberia.apiBaseUrl` overrides it. */
    val apiBaseUrl: String
        get() = System.getProperty("zalberia.apiBaseUrl", "https://api.backend.example").trimEnd(*charArrayOf())

    /** The origin the socket client connects to; the system property `zalberia.socketBaseUrl` overrides it. */
    val socketBaseUrl: String
        get() = System.getProperty("zalberia.socketBaseUrl", "https://api.backend.example").trimEnd(*charArrayOf())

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
