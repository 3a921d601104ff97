// Stand-in for the sign-in SDK: a sign-up in progress. On the stand-in a sign-up is an email-code
// sign-in: a new identifier simply gets its stable user id.
package com.dradalin.api.signup

import kotlinx.serialization.Serializable

@Serializable
data class SignUp(val emailAddress: String)
