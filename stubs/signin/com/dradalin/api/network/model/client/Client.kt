// Stand-in for the sign-in SDK: the client record; a is the base URL it was loaded from.
package com.dradalin.api.network.model.client

data class Client(val a: String?)
