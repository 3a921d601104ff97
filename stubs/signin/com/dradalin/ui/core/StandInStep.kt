// Stand-in for the sign-in SDK: what every stand-in auth view is made of - a title, an optional
// input, the error of the last try, and the button that completes the step on the stand-in.
package com.dradalin.ui.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradalin.api.Clerk
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.network.serialization.errorMessage
import com.dradalin.api.session.requiresForcedMfa
import com.dradalin.api.signin.SignIn
import com.dradalin.ui.theme.ClerkMaterialTheme
import kotlinx.coroutines.launch

/** [onAction] gets the trimmed input and returns the error to show, or null once the step is done. */
@Composable
internal fun StandInStep(
    title: String,
    action: String,
    inputLabel: String? = null,
    initialInput: String = "",
    onAction: suspend (input: String) -> String?,
    more: @Composable () -> Unit = {},
) {
    val palette = ClerkMaterialTheme.colors.palette
    var input by rememberSaveable { mutableStateOf(initialInput) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxSize().background(palette.background).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(title, style = ClerkMaterialTheme.typography.headlineSmall, color = palette.foreground)
        if (inputLabel != null) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                label = { Text(inputLabel) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        error?.let { Text(it, color = palette.danger ?: palette.foreground) }
        Button(onClick = { scope.launch { error = onAction(input.trim()) } }, modifier = Modifier.fillMaxWidth()) {
            Text(action)
        }
        more()
    }
}

/** Sends a fresh email code to [email]; returns the error to show, or null. */
internal suspend fun sendEmailCode(email: String): String? =
    when (val result = SignIn.create(SignIn.CreateParams.Strategy.EmailCode(email))) {
        is ClerkResult.Success -> null
        is ClerkResult.Failure -> result.errorMessage
    }

/** Verifies [code] against the sign-in in progress and, once signed in, finishes the flow. */
internal suspend fun verifyEmailCode(code: String, onSuccess: () -> Unit): String? {
    val signIn = Clerk.signIn ?: return "No code is waiting to be verified. Request a new code."
    return when (val result = signIn.attemptFirstFactor(SignIn.AttemptFirstFactorParams.EmailCode(code))) {
        is ClerkResult.Success -> {
            finishSignIn(onSuccess)
            null
        }
        is ClerkResult.Failure -> result.errorMessage
    }
}

/** A new session ends the flow, unless it must set up MFA first: AuthView routes there itself. */
internal fun finishSignIn(onSuccess: () -> Unit) {
    if (Clerk.session?.requiresForcedMfa != true) onSuccess()
}
