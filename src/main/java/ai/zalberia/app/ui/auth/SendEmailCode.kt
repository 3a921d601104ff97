/*
 * Starts an OTP sign-in for the trimmed email and, on success, moves the screen to code entry by
 * setting codeSent and blanking code. sendingCode is raised before the suspend call and lowered on
 * both branches. authError is cleared up front and filled only on failure, where codeSent keeps
 * its old value.
 */
package ai.zalberia.app.ui.auth

import android.util.Log
import androidx.compose.runtime.MutableState
import com.dradalin.api.Clerk
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.network.serialization.errorMessage

/**
 * Sends a verification code to the given email address.
 */
internal suspend fun sendEmailCode(
    sendingCode: MutableState<Boolean>,
    authError: MutableState<String?>,
    email: MutableState<String>,
    codeSent: MutableState<Boolean>,
    code: MutableState<String>
) {
    sendingCode.value = true
    authError.value = null

    when (val result = Clerk.auth.signInWithOtp {
        this.email = email.value.trim()
    }) {
        is ClerkResult.Success -> {
            codeSent.value = true
            code.value = ""
            sendingCode.value = false
            Log.i("ClerkEmailCode", "Verification code sent to ${email.value.trim()}")
        }
        is ClerkResult.Failure -> {
            sendingCode.value = false
            authError.value = result.errorMessage
            Log.e("ClerkEmailCode", "Failed to send verification code: ${result.errorMessage}", result.throwable)
        }
    }
}
