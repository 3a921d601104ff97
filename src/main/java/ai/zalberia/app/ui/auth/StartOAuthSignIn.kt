/*
 * Launches an OAuth sign-in with the chosen provider and records which provider is in progress as
 * a string tag in activeProvider. The tag stays set after a successful start. A failure resets it
 * to null and surfaces the error message in authError.
 */
package ai.zalberia.app.ui.auth

import android.util.Log
import androidx.compose.runtime.MutableState
import com.dradalin.api.Clerk
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.network.serialization.errorMessage
import com.dradalin.api.sso.OAuthProvider

/**
 * Initiates an OAuth sign-in flow with the given provider.
 */
internal suspend fun startOAuthSignIn(
    provider: OAuthProvider,
    activeProvider: MutableState<String?>,
    authError: MutableState<String?>
) {
    // Every provider other than APPLE is tagged "google".
    activeProvider.value = if (provider == OAuthProvider.APPLE) "apple" else "google"
    authError.value = null

    when (val result = Clerk.auth.signInWithOAuth(provider)) {
        is ClerkResult.Success -> {
            // Flow started; activeProvider is left set, only a failure clears it.
            Log.i("ClerkOAuth", "${provider.name} OAuth flow started successfully")
        }
        is ClerkResult.Failure -> {
            activeProvider.value = null
            authError.value = result.errorMessage
            Log.e("ClerkOAuth", "${provider.name} OAuth failed: ${result.errorMessage}", result.throwable)
        }
    }
}
