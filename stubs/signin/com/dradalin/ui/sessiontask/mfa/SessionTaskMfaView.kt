// Stand-in for the sign-in SDK: the MFA-setup task of a session that requires it; turning it on
// gives the user a second factor and ends the task.
package com.dradalin.ui.sessiontask.mfa

import androidx.compose.runtime.Composable
import com.dradalin.api.Clerk
import com.dradalin.ui.core.StandInStep

@Composable
fun SessionTaskMfaView(onDone: () -> Unit) {
    StandInStep(title = "Set up two-step verification", action = "Turn on", onAction = {
        Clerk.completeMfaSetup()
        onDone()
        null
    })
}
