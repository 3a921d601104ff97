/*
 * Completes an email-code sign-in by checking the typed code against the sign-in currently held by
 * Clerk.auth. If none is current, it stops early with a localized expired message. Otherwise the
 * trimmed code is verified, and a success is passed to handleSignInResult. verifyingCode is
 * lowered on every exit path.
 */
package ai.zalberia.app.ui.auth

import ai.zalberia.app.R
import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.dradalin.api.Clerk
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.network.serialization.errorMessage
import com.dradalin.api.signin.verifyCode

/**
 * Verifies the entered code with the current sign-in.
 */
internal suspend fun verifyEmailCode(
    context: Context,
    verifyingCode: MutableState<Boolean>,
    authError: MutableState<String?>,
    code: MutableState<String>
) {
    verifyingCode.value = true
    authError.value = null

    val signIn = Clerk.auth.currentSignIn
    if (signIn == null) {
        // Reset the flag before the early return, or verifyingCode would stay true.
        verifyingCode.value = false
        authError.value = context.getString(R.string.auth_verification_expired)
        return
    }

    val trimmed = code.value.trim()
    when (val result = signIn.verifyCode(trimmed)) {
        is ClerkResult.Success -> {
            verifyingCode.value = false
            handleSignInResult(result.value) { error ->
                authError.value = error
            }
        }
        is ClerkResult.Failure -> {
            verifyingCode.value = false
            authError.value = result.errorMessage
            Log.e("ClerkEmailCode", "Failed to verify code: ${result.errorMessage}", result.throwable)
        }
    }
}
