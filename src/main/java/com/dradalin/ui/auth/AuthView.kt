/*
 * Hosts the authentication flow as a Navigation 3 display over one back stack that starts at
 * AuthStart, wrapped in an optional theme override and an auth-state provider that share that
 * stack. Each destination key maps to a screen whose success callback is the caller's onDismiss,
 * so finishing a step closes the whole flow rather than popping one screen. Alongside the display,
 * a session observer pushes SessionTaskMfa whenever the current session demands forced MFA, and a
 * one-shot effect reports a screen-loaded telemetry event. Pushes and pops slide horizontally in
 * opposite directions over 300 ms.
 */
package com.dradalin.ui.auth

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import com.dradalin.api.Clerk
import com.dradalin.api.session.requiresForcedMfa
import com.dradalin.api.ui.ClerkTheme
import com.dradalin.ui.core.composition.AuthStateProvider
import com.dradalin.ui.core.composition.AuthStateLocal
import com.dradalin.ui.core.composition.TelemetryLocal
import com.dradalin.ui.sessiontask.mfa.SessionTaskMfaView
import com.dradalin.ui.signin.SignInFactorOneView
import com.dradalin.ui.signin.SignInFactorTwoView
import com.dradalin.ui.signin.alternativemethods.SignInFactorAlternativeMethodsView
import com.dradalin.ui.signin.clienttrust.SignInClientTrustView
import com.dradalin.ui.signin.password.forgot.SignInFactorOneForgotPasswordView
import com.dradalin.ui.signin.password.reset.SignInSetNewPasswordView
import com.dradalin.ui.signup.code.SignUpCodeView
import com.dradalin.ui.signup.collectfield.SignUpCollectFieldView
import com.dradalin.ui.signup.completeprofile.SignUpCompleteProfileView
import com.dradalin.ui.theme.ClerkThemeOverrideProvider
import com.dradalin.ui.auth.AuthDestination.AuthStart
import com.dradalin.ui.auth.AuthDestination.SessionTaskMfa
import com.dradalin.ui.auth.AuthDestination.SignInClientTrust
import com.dradalin.ui.auth.AuthDestination.SignInFactorOne
import com.dradalin.ui.auth.AuthDestination.SignInFactorOneUseAnotherMethod
import com.dradalin.ui.auth.AuthDestination.SignInFactorTwo
import com.dradalin.ui.auth.AuthDestination.SignInFactorTwoUseAnotherMethod
import com.dradalin.ui.auth.AuthDestination.SignInForgotPassword
import com.dradalin.ui.auth.AuthDestination.SignInSetNewPassword
import com.dradalin.ui.auth.AuthDestination.SignUpCode
import com.dradalin.ui.auth.AuthDestination.SignUpCollectField
import com.dradalin.ui.auth.AuthDestination.SignUpCompleteProfile
import com.dradalin.ui.auth.AuthDestination.SignInGetHelp

@Composable
fun AuthView(
    modifier: Modifier = Modifier,
    theme: ClerkTheme? = null,
    onDismiss: () -> Unit = ::doNothing,
) {
    ClerkThemeOverrideProvider(theme) {
        // fillMaxSize comes first in the chain and the caller's modifier is appended after it.
        val fullModifier = Modifier.fillMaxSize().then(modifier)
        // The stack begins with AuthStart alone; the provider, the MFA observer, the display and
        // every entry callback all mutate this same instance.
        val backstack = rememberNavBackStack(AuthStart)
        AuthStateProvider(backstack) {
            // AuthStateLocal is read inside the provider's content, where it is defined.
            ObserveForcedMfaRouting(backstack)
            // TrackScreenLoaded keys its effect on Unit, so only the step name seen on first
            // composition is sent; later step changes do not send another event.
            TrackScreenLoaded(AuthStateLocal.current.step.name)
            AuthNavDisplay(fullModifier, backstack, onDismiss)
        }
    }
}

/**
 * Whether [ObserveForcedMfaRouting] should push [SessionTaskMfa] onto the back stack: only when
 * forced MFA is required and [SessionTaskMfa] is not already on top.
 */
internal fun shouldRouteToSessionTaskMfa(
    requiresForcedMfa: Boolean,
    top: NavKey?,
): Boolean = requiresForcedMfa && top != SessionTaskMfa

/**
 * Default for onDismiss, so screens that finish the flow have no outward effect unless the caller
 * supplies a callback.
 */
private fun doNothing() {}

// Forward transition: new content slides in from the right
private fun forwardContentTransform(
    scope: AnimatedContentTransitionScope<*>
): ContentTransform {
    // Push and pop both use 300 ms tweens for enter and exit, so the two screens move in step.
    val enterSpec = tween<IntOffset>(durationMillis = 300)
    val exitSpec = tween<IntOffset>(durationMillis = 300)

    // Entering content starts one full width to the right and leaving content ends one width to
    // the left: at 1080 px wide, the new screen moves from x=1080 to 0 while the old one moves
    // from 0 to -1080.
    val enter = slideInHorizontally(enterSpec) { fullWidth -> fullWidth }
    val exit = slideOutHorizontally(exitSpec) { fullWidth -> -fullWidth }

    return enter togetherWith exit
}

// Backward transition: new content slides in from the left
private fun backwardContentTransform(
    scope: AnimatedContentTransitionScope<*>
): ContentTransform {
    val enterSpec = tween<IntOffset>(durationMillis = 300)
    val exitSpec = tween<IntOffset>(durationMillis = 300)

    // Reverse direction - negate the offsets
    val enter = slideInHorizontally(enterSpec) { fullWidth -> -fullWidth }
    // Mirror of the forward transform: at 1080 px, the revealed screen moves from -1080 to 0 and
    // the popped one from 0 to 1080.
    val exit = slideOutHorizontally(exitSpec) { fullWidth -> fullWidth }

    return enter togetherWith exit
}

/**
 * Pushes [SessionTaskMfa] onto the back stack when the current session requires forced MFA setup.
 */
@Composable
private fun ObserveForcedMfaRouting(backStack: NavBackStack<NavKey>) {
    // A null session makes requiresForcedMfa null, which the check below treats as false, so
    // nothing is pushed before a session exists.
    val session = Clerk.sessionFlow.collectAsStateWithLifecycle().value
    val requiresForcedMfa = session?.requiresForcedMfa
    val top = backStack.lastOrNull()
    // Keyed on both the flag and the top entry, so the effect reruns after each push or pop; after
    // SessionTaskMfa is pushed it becomes the top and the guard stops a second copy being added.
    LaunchedEffect(requiresForcedMfa, top) {
        if (shouldRouteToSessionTaskMfa(session?.requiresForcedMfa == true, backStack.lastOrNull())) {
            backStack.add(SessionTaskMfa)
        }
    }
}

@Composable
private fun AuthNavDisplay(
    modifier: Modifier = Modifier,
    backstack: NavBackStack<NavKey>,
    onDismiss: () -> Unit,
) {
    val entryProvider: (key: NavKey) -> NavEntry<NavKey> = authEntryProvider(backstack, onDismiss)
    // onBack pops only while more than one entry remains, so AuthStart is never removed and back
    // at the root does nothing here. The predictive pop uses the library's default animation spec
    // rather than the 300 ms tweens.
    NavDisplay(
        backStack = backstack,
        modifier = modifier,
        onBack = { if (backstack.size > 1) backstack.removeLastOrNull() },
        transitionSpec = { forwardContentTransform(this) }, // Default forward transition
        popTransitionSpec = { backwardContentTransform(this) }, // Backward animation
        predictivePopTransitionSpec = { _ -> // Backward animation on swipe to dismiss
            slideInHorizontally(initialOffsetX = { fullWidth -> -fullWidth }) togetherWith
                slideOutHorizontally(targetOffsetX = { fullWidth -> fullWidth })
        },
        entryProvider = entryProvider,
    )
}

/**
 * Each entry reads its arguments from the typed key passed as it and hands onDismiss to the
 * screen, except SignInGetHelp, which takes no callback.
 */
private fun authEntryProvider(
    backstack: NavBackStack<NavKey>,
    onDismiss: () -> Unit,
): (key: NavKey) -> NavEntry<NavKey> = entryProvider {
    entry<AuthStart> {
        AuthStartView(onSuccess = onDismiss)
    }
    entry<SignInFactorOne> {
        SignInFactorOneView(it.factorOne, onSuccess = onDismiss)
    }
    entry<SignInFactorOneUseAnotherMethod> {
        SignInFactorAlternativeMethodsView(factorOne = it.factorOne, onSuccess = onDismiss)
    }
    entry<SignInFactorTwo> {
        SignInFactorTwoView(it.signInFactorTwo, onSuccess = onDismiss)
    }
    entry<SessionTaskMfa> {
        SessionTaskMfaView(onDone = onDismiss)
    }
    entry<SignInFactorTwoUseAnotherMethod> {
        // The factor-two alternative-methods screen reuses the factor-one view, passing the
        // factor-two value through the factorOne parameter with isForFactorTwo set.
        SignInFactorAlternativeMethodsView(factorOne = it.signInFactorTwo, isForFactorTwo = true, onSuccess = onDismiss)
    }
    entry<SignInForgotPassword> {
        // Choosing a factor here pops the forgot-password entry, returning to whichever screen
        // pushed it.
        SignInFactorOneForgotPasswordView(
            onForgotPasswordFactorOneSelected = {
                backstack.removeLastOrNull()
            },
            onSuccess = onDismiss,
        )
    }
    entry<SignInSetNewPassword> {
        SignInSetNewPasswordView(onSuccess = onDismiss)
    }
    entry<SignInGetHelp> {
        SignInGetHelpEntry()
    }
    entry<SignInClientTrust>() {
        SignInClientTrustView(it.signInFactorOne, onSuccess = onDismiss)
    }
    entry<SignUpCollectField>() {
        SignUpCollectFieldView(it.signUp, onDismiss)
    }
    entry<SignUpCode> {
        SignUpCodeView(it.signUp, onSuccess = onDismiss)
    }
    entry<SignUpCompleteProfile> {
        SignUpCompleteProfileView(onSuccess = onDismiss)
    }
}

@Composable
private fun TrackScreenLoaded(screenName: String) {
    val telemetry = TelemetryLocal.current
    // Every call is null-safe, so when no telemetry is provided no event is built or sent.
    LaunchedEffect(Unit) {
        telemetry?.EventBuilder()?.setEventName("SCREEN_LOADED")?.setScreenName(screenName)?.send()
    }
}
