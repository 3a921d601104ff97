// Stand-in for the sign-in SDK: the result type of its calls.
package com.dradalin.api.network.serialization

import com.dradalin.api.network.model.error.ClerkErrorResponse

sealed interface ClerkResult<out T, out E> {
    data class Success<out T>(val value: T) : ClerkResult<T, Nothing>

    data class Failure<out E>(val error: E?, val throwable: Throwable? = null) : ClerkResult<Nothing, E>
}

inline fun <T, E> ClerkResult<T, E>.onSuccess(block: (T) -> Unit): ClerkResult<T, E> {
    if (this is ClerkResult.Success) block(value)
    return this
}

inline fun <T, E> ClerkResult<T, E>.onFailure(block: (ClerkResult.Failure<E>) -> Unit): ClerkResult<T, E> {
    if (this is ClerkResult.Failure) block(this)
    return this
}

/** The first error's long message, else the throwable's message. */
val ClerkResult.Failure<ClerkErrorResponse>.errorMessage: String
    get() = error?.errors?.firstOrNull()?.longMessage ?: throwable?.message ?: "Sign-in failed"
