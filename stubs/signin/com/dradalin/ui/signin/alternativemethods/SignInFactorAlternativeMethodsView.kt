// Stand-in for the sign-in SDK: the other-method view; the stand-in's one other method is a new
// email code, after which the flow returns to the code view.
package com.dradalin.ui.signin.alternativemethods

import androidx.compose.runtime.Composable
import com.dradalin.api.network.model.factor.Factor
import com.dradalin.ui.core.StandInStep
import com.dradalin.ui.core.composition.AuthStateLocal
import com.dradalin.ui.core.sendEmailCode

@Composable
fun SignInFactorAlternativeMethodsView(factorOne: Factor, isForFactorTwo: Boolean = false, onSuccess: () -> Unit) {
    val backStack = AuthStateLocal.current.backStack
    StandInStep(
        title = "Use another method",
        action = "Email a new code",
        inputLabel = "Email address",
        initialInput = factorOne.safeIdentifier.orEmpty(),
        onAction = { email ->
            sendEmailCode(email) ?: run {
                backStack.removeLastOrNull()
                null
            }
        },
    )
}
