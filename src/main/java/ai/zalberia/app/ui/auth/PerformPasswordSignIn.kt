/*
 * Signs a user in with email and password through Compose state the screen observes.
 * passwordSubmitting is raised before the suspend call and lowered on both branches, and authError
 * is cleared at the start. On success the sign-in value goes to handleSignInResult, whose callback
 * writes any error back into authError.
 */
package ai.zalberia.app.ui.auth

import android.util.Log
import androidx.compose.runtime.MutableState
import com.dradalin.api.Clerk
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.network.serialization.errorMessage

/**
 * Performs password sign-in via the Clerk SDK.
 */
internal suspend fun performPasswordSignIn(
    passwordSubmitting: MutableState<Boolean>,
    authError: MutableState<String?>,
    email: MutableState<String>,
    password: MutableState<String>
) {
    passwordSubmitting.value = true
    authError.value = null

    when (val result = Clerk.auth.signInWithPassword {
        // Only the identifier is trimmed; the password is sent exactly as typed.
        identifier = email.value.trim()
        this.password = password.value
    }) {
        is ClerkResult.Success -> {
            passwordSubmitting.value = false
            handleSignInResult(result.value) { error ->
                authError.value = error
            }
        }
        is ClerkResult.Failure -> {
            passwordSubmitting.value = false
            authError.value = result.errorMessage
            Log.e("ClerkPassword", "Password sign-in failed: ${result.errorMessage}", result.throwable)
        }
    }
}
