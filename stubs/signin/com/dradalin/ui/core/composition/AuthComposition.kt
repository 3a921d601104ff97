// Stand-in for the sign-in SDK: what its auth views read from composition - the flow's state (its
// back stack, and the step on top) and the telemetry collector (none unless a host provides one).
package com.dradalin.ui.core.composition

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import com.dradalin.telemetry.TelemetryCollector
import com.dradalin.ui.auth.AuthDestination

class AuthState(val backStack: NavBackStack<NavKey>) {
    /** The destination on top of the flow. */
    val step: AuthDestination get() = backStack.last() as AuthDestination
}

val AuthStateLocal = staticCompositionLocalOf<AuthState> { error("AuthStateLocal read outside AuthStateProvider") }

val TelemetryLocal = staticCompositionLocalOf<TelemetryCollector?> { null }

@Composable
fun AuthStateProvider(backStack: NavBackStack<NavKey>, content: @Composable () -> Unit) {
    val state = remember(backStack) { AuthState(backStack) }
    CompositionLocalProvider(AuthStateLocal provides state, content = content)
}
