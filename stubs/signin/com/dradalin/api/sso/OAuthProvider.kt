// Stand-in for the sign-in SDK: the OAuth providers the app offers. The stand-in has no provider
// logos to serve (no server), so getLogoUrl gives none and the app draws its lettered badge.
package com.dradalin.api.sso

enum class OAuthProvider {
    APPLE,
    GOOGLE,
}

fun OAuthProvider.getLogoUrl(): String? = null
