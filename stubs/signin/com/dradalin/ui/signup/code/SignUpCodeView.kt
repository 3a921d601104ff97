// Stand-in for the sign-in SDK: the sign-up code view (the code sent by SignUpCollectFieldView).
package com.dradalin.ui.signup.code

import androidx.compose.runtime.Composable
import com.dradalin.api.signup.SignUp
import com.dradalin.ui.core.StandInStep
import com.dradalin.ui.core.verifyEmailCode

@Composable
fun SignUpCodeView(signUp: SignUp, onSuccess: () -> Unit) {
    StandInStep(
        title = "Verify your email",
        action = "Verify",
        inputLabel = "Verification code",
        onAction = { code -> verifyEmailCode(code, onSuccess) },
    )
}
