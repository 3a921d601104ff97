/*
 * Supplies a JWT from the current signed-in session and caches it in memory until shortly before
 * its exp claim. getToken holds a mutex, so concurrent callers take turns. It reuses a cached
 * token that is still valid past the margin, and otherwise fetches a new one on the IO dispatcher
 * and stores its decoded expiry. A token whose expiry cannot be decoded is returned but is never
 * served from the cache.
 */
package ai.zalberia.app.core.auth

import com.dradalin.api.Clerk
import com.dradalin.api.network.model.token.TokenResource
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.session.fetchToken
import java.util.Base64
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ClerkTokenProvider : TokenProvider {

    private val mutex = Mutex()
    private var cachedToken: String? = null
    private var cachedExpEpochSec: Long? = null

    /**
     * forceRefresh clears both cached fields first, so the cache lookup misses and a fresh fetch
     * always follows.
     */
    override suspend fun getToken(forceRefresh: Boolean): String? = mutex.withLock {
        if (forceRefresh) {
            cachedToken = null
            cachedExpEpochSec = null
        }
        fetchCachedOrNull()?.let { return@withLock it }

        val token = fetchJwtFromClerk()
        cachedToken = token
        // A null fetch result also leaves both fields null.
        cachedExpEpochSec = token?.let(::decodeJwtExp)
        token
    }

    // Returns the cached token only while it stays valid for more than the expiry margin.
    private fun fetchCachedOrNull(): String? {
        val nowSec = System.currentTimeMillis() / 1000
        val exp = cachedExpEpochSec
        // Example: with the 120-second margin, a token that expires 100 seconds from now counts as
        // stale.
        return if (cachedToken == null || exp == null || exp - nowSec <= EXPIRY_MARGIN_SEC) null else cachedToken
    }

    // Returns null when no signed-in session exists or the token fetch fails.
    private suspend fun fetchJwtFromClerk(): String? = withContext(Dispatchers.IO) {
        val session = Clerk.session ?: return@withContext null
        when (val result = session.fetchToken()) {
            is ClerkResult.Success -> (result.value as? TokenResource)?.jwt
            else -> null
        }
    }

    private fun decodeJwtExp(jwt: String): Long? {
        val parts = jwt.split('.')
        if (parts.size < 2) return null
        val payload = decodeBase64Url(parts[1]) ?: return null
        return try {
            val json = JSONObject(String(payload, Charsets.UTF_8))
            val exp = json.optLong("exp")
            // optLong yields 0 when exp is absent, and the code treats that as an unknown expiry.
            if (exp <= 0L) null else exp
        } catch (t: Throwable) {
            null
        }
    }

    private fun decodeBase64Url(value: String): ByteArray? =
        try {
            val padded = value.replace('-', '+').replace('_', '/').let {
                // Restores stripped padding: a 22-character segment gets pad = 2 and becomes 24
                // characters.
                val pad = (4 - it.length % 4) % 4
                if (pad == 0) it else it + "=".repeat(pad)
            }
            Base64.getDecoder().decode(padded)
        } catch (e: Exception) {
            null
        }

    private companion object {
        const val EXPIRY_MARGIN_SEC = 120L
    }
}
