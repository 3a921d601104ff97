/*
 * Signs the current user out through the auth client, from a coroutine.
 */
package ai.zalberia.app.feature.profile.ui

import com.dradalin.api.Clerk

internal suspend fun signOutCurrentUser() {
    Clerk.auth.signOut()
}
