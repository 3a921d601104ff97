// Stand-in for the sign-in SDK: the new-device check, verified by the sign-in's email code.
package com.dradalin.ui.signin.clienttrust

import androidx.compose.runtime.Composable
import com.dradalin.api.network.model.factor.Factor
import com.dradalin.ui.core.StandInStep
import com.dradalin.ui.core.verifyEmailCode

@Composable
fun SignInClientTrustView(signInFactorOne: Factor, onSuccess: () -> Unit) {
    StandInStep(
        title = "Verify it's you",
        action = "Verify",
        inputLabel = "Verification code",
        onAction = { code -> verifyEmailCode(code, onSuccess) },
    )
}
