// Stand-in for the sign-in SDK: a session token as fetched from a session.
package com.dradalin.api.network.model.token

data class TokenResource(val jwt: String)
