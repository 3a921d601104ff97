package ai.zalberia.app.core.network.model

/**
 * The user's profile preference as the server returns it.
 */
data class UserProfilePreferenceDto(
    val autoResumeProcessing: Boolean
)
