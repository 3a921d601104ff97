// Stand-in for the sign-in SDK: the auth flow's destinations (navigation3 keys, saved with the back stack).
package com.dradalin.ui.auth

import androidx.navigation3.runtime.NavKey
import com.dradalin.api.network.model.factor.Factor
import com.dradalin.api.signup.SignUp
import kotlinx.serialization.Serializable

@Serializable
sealed interface AuthDestination : NavKey {
    /** The destination's name, as telemetry reports the screen. */
    val name: String get() = this::class.simpleName.orEmpty()

    @Serializable data object AuthStart : AuthDestination

    @Serializable data class SignInFactorOne(val factorOne: Factor) : AuthDestination

    @Serializable data class SignInFactorOneUseAnotherMethod(val factorOne: Factor) : AuthDestination

    @Serializable data class SignInFactorTwo(val signInFactorTwo: Factor) : AuthDestination

    @Serializable data class SignInFactorTwoUseAnotherMethod(val signInFactorTwo: Factor) : AuthDestination

    @Serializable data class SignInClientTrust(val signInFactorOne: Factor) : AuthDestination

    @Serializable data object SignInForgotPassword : AuthDestination

    @Serializable data object SignInSetNewPassword : AuthDestination

    @Serializable data object SignInGetHelp : AuthDestination

    @Serializable data object SessionTaskMfa : AuthDestination

    @Serializable data class SignUpCollectField(val signUp: SignUp) : AuthDestination

    @Serializable data class SignUpCode(val signUp: SignUp) : AuthDestination

    @Serializable data object SignUpCompleteProfile : AuthDestination
}
