// Stand-in for the sign-in SDK: the first- and second-factor views; on the stand-in each factor is
// the email code of the sign-in in progress.
package com.dradalin.ui.signin

import androidx.compose.runtime.Composable
import com.dradalin.api.network.model.factor.Factor
import com.dradalin.ui.core.StandInStep
import com.dradalin.ui.core.verifyEmailCode

@Composable
fun SignInFactorOneView(factorOne: Factor, onSuccess: () -> Unit) {
    StandInStep(
        title = "Check your email",
        action = "Verify",
        inputLabel = "Verification code",
        onAction = { code -> verifyEmailCode(code, onSuccess) },
    )
}

@Composable
fun SignInFactorTwoView(signInFactorTwo: Factor, onSuccess: () -> Unit) {
    StandInStep(
        title = "Two-step verification",
        action = "Verify",
        inputLabel = "Verification code",
        onAction = { code -> verifyEmailCode(code, onSuccess) },
    )
}
