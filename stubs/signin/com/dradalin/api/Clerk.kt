// Stand-in for the sign-in SDK: the process-wide entry point. No server: sign-ins complete on this
// device (see SignIn), the signed-in user and session live in memory for the life of the process.
package com.dradalin.api

import android.content.Context
import com.dradalin.api.auth.Auth
import com.dradalin.api.log.ClerkLog
import com.dradalin.api.network.model.environment.Environment
import com.dradalin.api.session.Session
import com.dradalin.api.signin.SignIn
import com.dradalin.api.user.User
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object Clerk {
    private val initialized = MutableStateFlow(false)
    private val currentUser = MutableStateFlow<User?>(null)
    private val currentSession = MutableStateFlow<Session?>(null)

    /** Ids of the users who have set up a second factor. */
    private val usersWithMfa = mutableSetOf<String>()

    val isInitialized: StateFlow<Boolean> = initialized.asStateFlow()

    /** The signed-in user, null when signed out. */
    val userFlow: StateFlow<User?> = currentUser.asStateFlow()

    val session: Session? get() = currentSession.value

    val sessionFlow: StateFlow<Session?> = currentSession.asStateFlow()

    /** The session, under the name the SDK's own configuration files read it by. */
    val l: StateFlow<Session?> get() = sessionFlow

    /** The instance settings sign-ins run under. */
    var environment: Environment = Environment()
        internal set

    val auth: Auth = Auth()

    /** The sign-in attempt in progress (an email code waiting to be verified), if any. */
    val signIn: SignIn? get() = auth.currentSignIn

    fun initialize(context: Context, publishableKey: String) {
        markInitialized()
    }

    internal fun markInitialized() {
        initialized.value = true
        ClerkLog.d("Initialized")
    }

    /** Starts a session for [identifier]; the user id is the same every time for the same identifier. */
    internal fun startSession(identifier: String) {
        val user = User(id = userIdFor(identifier), emailAddress = identifier.takeIf { '@' in it })
        auth.currentSignIn = null
        currentSession.value = Session(
            id = "sess_" + UUID.randomUUID().toString().replace("-", ""),
            user = user,
            mfaSetupPending = environment.mfaRequired && user.id !in usersWithMfa,
        )
        currentUser.value = user
    }

    /** The signed-in user sets up a second factor, which ends the session's MFA-setup task. */
    internal fun completeMfaSetup() {
        val session = currentSession.value ?: return
        usersWithMfa += session.user.id
        currentSession.value = session.copy(mfaSetupPending = false)
    }

    internal fun endSession() {
        auth.currentSignIn = null
        currentSession.value = null
        currentUser.value = null
    }

    private fun userIdFor(identifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(identifier.trim().lowercase().toByteArray())
        return "user_" + digest.take(12).joinToString("") { "%02x".format(it) }
    }
}
