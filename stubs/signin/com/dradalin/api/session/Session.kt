// Stand-in for the sign-in SDK: a signed-in session. fetchToken issues the session's JWT here on
// the device (HS256 with a key made for this process): payload sub = user id, sid, iat, exp.
package com.dradalin.api.session

import com.dradalin.api.Clerk
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.model.token.TokenResource
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.user.User
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

data class Session(val id: String, val user: User, val mfaSetupPending: Boolean = false)

/** The session may not be used until its user sets up a second factor (Environment.mfaRequired). */
val Session.requiresForcedMfa: Boolean get() = mfaSetupPending

/** Session tokens are short-lived: each lives [TOKEN_LIFETIME_SEC] seconds. */
private const val TOKEN_LIFETIME_SEC = 60L

private val signingKey = ByteArray(32).also { SecureRandom().nextBytes(it) }

suspend fun Session.fetchToken(): ClerkResult<TokenResource, ClerkErrorResponse> {
    if (Clerk.session?.id != id) {
        return ClerkResult.Failure(ClerkErrorResponse.of("session_not_found", "This session has ended. Sign in again."))
    }
    val nowSec = System.currentTimeMillis() / 1000
    val header = JSONObject().put("alg", "HS256").put("typ", "JWT")
    val payload = JSONObject()
        .put("sub", user.id)
        .put("sid", id)
        .put("iat", nowSec)
        .put("exp", nowSec + TOKEN_LIFETIME_SEC)
    val signed = base64Url(header.toString().toByteArray()) + "." + base64Url(payload.toString().toByteArray())
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }
    return ClerkResult.Success(TokenResource(signed + "." + base64Url(mac.doFinal(signed.toByteArray()))))
}

private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
