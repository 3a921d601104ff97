// Stand-in for the sign-in SDK: the complete-profile view; the stand-in's users have no profile
// fields, so continuing finishes the sign-up.
package com.dradalin.ui.signup.completeprofile

import androidx.compose.runtime.Composable
import com.dradalin.ui.core.StandInStep
import com.dradalin.ui.core.finishSignIn

@Composable
fun SignUpCompleteProfileView(onSuccess: () -> Unit) {
    StandInStep(title = "Complete your profile", action = "Continue", onAction = {
        finishSignIn(onSuccess)
        null
    })
}
