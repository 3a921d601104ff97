// Stand-in for the sign-in SDK: configuration options; b holds the attestation options
// (a = publishable key, b = timeout in ms).
package com.dradalin.api

data class ClerkConfigurationOptions(val b: AttestationOptions? = null) {
    data class AttestationOptions(val a: String?, val b: Long?)
}
