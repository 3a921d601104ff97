// Stand-in for the sign-in SDK: a sign-in attempt, completed on the device (no server).
// Password: an email-shaped identifier with a non-empty password signs in. Email code: a fresh
// random 6-digit code is "sent" by logging it (ClerkLog, tag "Clerk"); only that code, within
// CODE_LIFETIME_MS, completes the sign-in. OAuth: completes at once for the provider.
package com.dradalin.api.signin

import com.dradalin.api.Clerk
import com.dradalin.api.log.ClerkLog
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.sso.OAuthProvider
import java.security.SecureRandom
import java.util.UUID

class SignIn private constructor(
    val id: String,
    val identifier: String,
    status: Status,
    private var code: String? = null,
    private val codeExpiresAtMs: Long = 0L,
) {
    var status: Status = status
        private set

    enum class Status {
        NEEDS_FIRST_FACTOR,
        NEEDS_SECOND_FACTOR,
        NEEDS_CLIENT_TRUST,
        NEEDS_NEW_PASSWORD,
        COMPLETE,
    }

    object CreateParams {
        sealed interface Strategy {
            data class Password(val identifier: String, val password: String) : Strategy
            data class EmailCode(val email: String) : Strategy
        }
    }

    sealed interface AttemptFirstFactorParams {
        data class EmailCode(val code: String) : AttemptFirstFactorParams
    }

    sealed interface AuthenticateWithRedirectParams {
        data class OAuth(val provider: OAuthProvider) : AuthenticateWithRedirectParams
    }

    suspend fun attemptFirstFactor(params: AttemptFirstFactorParams): ClerkResult<SignIn, ClerkErrorResponse> =
        when (params) {
            is AttemptFirstFactorParams.EmailCode -> {
                val expected = code
                when {
                    status != Status.NEEDS_FIRST_FACTOR || expected == null || Clerk.signIn !== this ->
                        failure("verification_failed", "This sign-in is no longer in progress. Request a new code.")
                    System.currentTimeMillis() > codeExpiresAtMs -> {
                        code = null
                        failure("verification_expired", "The verification code has expired. Request a new code.")
                    }
                    params.code != expected -> failure("form_code_incorrect", "The code is incorrect.")
                    else -> {
                        code = null
                        status = Status.COMPLETE
                        Clerk.startSession(identifier)
                        ClerkResult.Success(this)
                    }
                }
            }
        }

    companion object {
        /** How long an email code stays valid. */
        const val CODE_LIFETIME_MS = 10 * 60 * 1000L

        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        private val random = SecureRandom()

        suspend fun create(strategy: CreateParams.Strategy): ClerkResult<SignIn, ClerkErrorResponse> =
            when (strategy) {
                is CreateParams.Strategy.Password -> when {
                    !EMAIL.matches(strategy.identifier) ->
                        failure("form_identifier_invalid", "Enter a valid email address.")
                    strategy.password.isEmpty() -> failure("form_password_missing", "Enter your password.")
                    else -> complete(strategy.identifier)
                }
                is CreateParams.Strategy.EmailCode -> {
                    if (!EMAIL.matches(strategy.email)) {
                        failure("form_identifier_invalid", "Enter a valid email address.")
                    } else {
                        val code = "%06d".format(random.nextInt(1_000_000))
                        val signIn = SignIn(
                            id = newId(),
                            identifier = strategy.email,
                            status = Status.NEEDS_FIRST_FACTOR,
                            code = code,
                            codeExpiresAtMs = System.currentTimeMillis() + CODE_LIFETIME_MS,
                        )
                        Clerk.auth.currentSignIn = signIn
                        ClerkLog.d("Verification code for ${strategy.email}: $code")
                        ClerkResult.Success(signIn)
                    }
                }
            }

        /**
         * An OAuth sign-in here asks no provider for an account, so every sign-in with the same
         * provider becomes one and the same user, whose stable id comes from "oauth_" plus the
         * lowercased provider name, such as "oauth_google"; a real provider flow signs in
         * whichever account the provider returns.
         */
        suspend fun authenticateWithRedirect(
            params: AuthenticateWithRedirectParams,
        ): ClerkResult<SignIn, ClerkErrorResponse> = when (params) {
            is AuthenticateWithRedirectParams.OAuth -> complete("oauth_" + params.provider.name.lowercase())
        }

        private fun complete(identifier: String): ClerkResult<SignIn, ClerkErrorResponse> {
            val signIn = SignIn(id = newId(), identifier = identifier, status = Status.COMPLETE)
            Clerk.startSession(identifier)
            return ClerkResult.Success(signIn)
        }

        private fun newId() = "sia_" + UUID.randomUUID().toString().replace("-", "")

        private fun failure(code: String, message: String) = ClerkResult.Failure(ClerkErrorResponse.of(code, message))
    }
}

/** Verifies an email code against this sign-in. */
suspend fun SignIn.verifyCode(code: String): ClerkResult<SignIn, ClerkErrorResponse> =
    attemptFirstFactor(SignIn.AttemptFirstFactorParams.EmailCode(code))
