/*
 * Signs in through the Clerk SDK, then decodes the JWT payload from ClerkTokenProvider. The check
 * is that its sub is the signed-in user and its exp is still ahead, and that getToken returns null
 * after sign-out.
 */
package ai.zalberia.app.core.auth

import androidx.test.core.app.ApplicationProvider
import com.dradalin.api.Clerk
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClerkTokenProviderTest {
    @Test
    fun tokenCarriesTheSignedInUserAndIsGoneAfterSignOut() = runBlocking {
        Clerk.initialize(ApplicationProvider.getApplicationContext(), "")
        val provider = ClerkTokenProvider() // as AppGraph builds it
        Clerk.auth.signInWithPassword {
            identifier = "ada@example.com"
            password = "secret"
        }
        val user = Clerk.userFlow.value!!

        val token = provider.getToken()!!
        // The payload is the second dot-separated part, base64url-encoded; for a token a.b.c it
        // decodes b.
        val payload = JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1])))
        assertEquals(user.id, payload.getString("sub"))
        assertTrue(payload.getLong("exp") > System.currentTimeMillis() / 1000)

        Clerk.auth.signOut()
        assertNull(provider.getToken())
    }
}
