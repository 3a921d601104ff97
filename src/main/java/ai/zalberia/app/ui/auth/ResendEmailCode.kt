/*
 * Requests a fresh one-time code by starting the OTP sign-in again for the trimmed email.
 * sendingCode is raised around the suspend call and any earlier error is cleared first. Unlike
 * sendEmailCode it never touches codeSent, so the code-entry state stays as it is.
 */
package ai.zalberia.app.ui.auth

import android.util.Log
import androidx.compose.runtime.MutableState
import com.dradalin.api.Clerk
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.network.serialization.errorMessage

/**
 * Resends the verification code by starting an OTP sign-in again.
 */
internal suspend fun resendEmailCode(
    sendingCode: MutableState<Boolean>,
    authError: MutableState<String?>,
    email: MutableState<String>,
    code: MutableState<String>
) {
    sendingCode.value = true
    authError.value = null

    when (val result = Clerk.auth.signInWithOtp {
        this.email = email.value.trim()
    }) {
        is ClerkResult.Success -> {
            sendingCode.value = false
            // Blanks any partly typed code so the user enters the new one.
            code.value = ""
            Log.i("ClerkEmailCode", "Verification code resent to ${email.value.trim()}")
        }
        is ClerkResult.Failure -> {
            sendingCode.value = false
            authError.value = result.errorMessage
            Log.e("ClerkEmailCode", "Failed to resend verification code: ${result.errorMessage}", result.throwable)
        }
    }
}
