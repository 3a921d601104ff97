// Stand-in for the sign-in SDK: the signed-in user.
package com.dradalin.api.user

data class User(val id: String)
