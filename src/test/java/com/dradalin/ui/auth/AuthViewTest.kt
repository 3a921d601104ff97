/*
 * Drives AuthView under Robolectric and checks both its screens and the Clerk state it leaves
 * behind. showAuthView composes the view with this test's TelemetryCollector in TelemetryLocal and
 * counts onDismiss calls in dismissed. Clerk is process-wide, so the @After step signs out and
 * restores a default Environment to keep one test's session or MFA setting out of the next.
 */
package com.dradalin.ui.auth

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dradalin.api.Clerk
import com.dradalin.api.network.model.environment.Environment
import com.dradalin.api.session.requiresForcedMfa
import com.dradalin.telemetry.TelemetryCollector
import com.dradalin.telemetry.TelemetryEvent
import com.dradalin.ui.core.composition.TelemetryLocal
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AuthViewTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private var dismissed = 0
    private val telemetry = TelemetryCollector()

    private fun showAuthView() = compose.setContent {
        CompositionLocalProvider(TelemetryLocal provides telemetry) { AuthView(onDismiss = { dismissed++ }) }
    }

    @After
    fun signOut() = runBlocking {
        Clerk.auth.signOut()
        Clerk.environment = Environment()
    }

    @Test
    fun emailCodeSignInWalksFromAuthStartToSignedIn() {
        showAuthView()
        compose.onNodeWithText("Email address").performTextInput("ada@example.com")
        compose.onNodeWithText("Continue").performClick()
        // The stand-in "sends" the code by logging it.
        val code = ShadowLog.getLogsForTag("Clerk").last { "code" in it.msg }.msg.takeLast(6)
        compose.onNodeWithText("Check your email").assertExists()
        compose.onNodeWithText("Verification code").performTextInput(code)
        compose.onNodeWithText("Verify").performClick()

        assertEquals(1, dismissed)
        assertEquals(Clerk.session!!.user, Clerk.userFlow.value)
        // Exactly one event is expected for the whole flow, so any extra event recorded during
        // verification fails this list comparison.
        assertEquals(listOf(TelemetryEvent("SCREEN_LOADED", mapOf("screen" to "AuthStart"))), telemetry.events.value)
    }

    @Test
    fun sessionRequiringMfaRoutesToTheMfaTask() {
        Clerk.environment = Environment(mfaRequired = true)
        // Runs after mfaRequired is set and before the view is composed, so AuthView opens on a
        // session that already needs MFA.
        runBlocking { Clerk.auth.signInWithPassword { identifier = "bo@example.com"; password = "pw" } }
        showAuthView()

        compose.onNodeWithText("Set up two-step verification").assertExists()
        compose.onNodeWithText("Turn on").performClick()
        assertEquals(1, dismissed)
        assertFalse(Clerk.session!!.requiresForcedMfa)
    }
}
