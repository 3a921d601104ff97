// Stand-in for the sign-in SDK: the signed-in user.
package com.dradalin.api.user

/** [emailAddress] is the email the user signed in with; an OAuth sign-in has none. */
data class User(val id: String, val emailAddress: String? = null)
