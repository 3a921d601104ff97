// Stand-in for the sign-in SDK: the instance settings a sign-in runs under (no server: set on the
// device, by ConfigurationManager or a test). mfaRequired makes every new session of a user without
// a second factor carry the MFA-setup task.
package com.dradalin.api.network.model.environment

data class Environment(val mfaRequired: Boolean = false)
