// Stand-in for the sign-in SDK: the sign-up view collecting the email address, to which it sends a code.
package com.dradalin.ui.signup.collectfield

import androidx.compose.runtime.Composable
import com.dradalin.api.signup.SignUp
import com.dradalin.ui.auth.AuthDestination
import com.dradalin.ui.core.StandInStep
import com.dradalin.ui.core.composition.AuthStateLocal
import com.dradalin.ui.core.sendEmailCode

@Composable
fun SignUpCollectFieldView(signUp: SignUp, onSuccess: () -> Unit) {
    val backStack = AuthStateLocal.current.backStack
    StandInStep(
        title = "Create your account",
        action = "Continue",
        inputLabel = "Email address",
        initialInput = signUp.emailAddress,
        onAction = { email ->
            sendEmailCode(email) ?: run {
                backStack.add(AuthDestination.SignUpCode(SignUp(email)))
                null
            }
        },
    )
}
