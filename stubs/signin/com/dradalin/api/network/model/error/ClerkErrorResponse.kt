// Stand-in for the sign-in SDK: the error body a failed call carries.
package com.dradalin.api.network.model.error

data class ClerkErrorResponse(val errors: List<Error>) {
    data class Error(val code: String, val message: String, val longMessage: String)

    companion object {
        internal fun of(code: String, longMessage: String) =
            ClerkErrorResponse(listOf(Error(code = code, message = longMessage, longMessage = longMessage)))
    }
}
