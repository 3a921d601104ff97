/*
 * Contract for a suspending auth-token lookup with an optional forced refresh.
 */
package ai.zalberia.app.core.auth

interface TokenProvider {
    suspend fun getToken(forceRefresh: Boolean = false): String?
}
