// Stand-in for the sign-in SDK: a verification factor (strategy such as "email_code", and where it
// goes), carried by the auth flow's destinations.
package com.dradalin.api.network.model.factor

import kotlinx.serialization.Serializable

@Serializable
data class Factor(val strategy: String, val safeIdentifier: String? = null)
