// Stand-in for the sign-in SDK: the builder-style sign-in calls, each running the same stand-in
// sign-in as SignIn.create / SignIn.authenticateWithRedirect.
package com.dradalin.api.auth

import com.dradalin.api.Clerk
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.signin.SignIn
import com.dradalin.api.sso.OAuthProvider

class Auth internal constructor() {
    /** The email-code sign-in waiting for its code; a new one replaces it, a completed one clears it. */
    var currentSignIn: SignIn? = null
        internal set

    suspend fun signInWithPassword(block: PasswordSignInParams.() -> Unit): ClerkResult<SignIn, ClerkErrorResponse> {
        val params = PasswordSignInParams().apply(block)
        return SignIn.create(SignIn.CreateParams.Strategy.Password(params.identifier, params.password))
    }

    suspend fun signInWithOtp(block: OtpSignInParams.() -> Unit): ClerkResult<SignIn, ClerkErrorResponse> =
        SignIn.create(SignIn.CreateParams.Strategy.EmailCode(OtpSignInParams().apply(block).email))

    suspend fun signInWithOAuth(provider: OAuthProvider): ClerkResult<SignIn, ClerkErrorResponse> =
        SignIn.authenticateWithRedirect(SignIn.AuthenticateWithRedirectParams.OAuth(provider))

    suspend fun signOut() {
        Clerk.endSession()
    }
}

class PasswordSignInParams {
    var identifier: String = ""
    var password: String = ""
}

class OtpSignInParams {
    var email: String = ""
}
