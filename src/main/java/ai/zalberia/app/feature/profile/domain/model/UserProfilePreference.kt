/*
 * Carries one boolean profile preference as an immutable value with structural equality.
 */
package ai.zalberia.app.feature.profile.domain.model

data class UserProfilePreference(
    val autoResumeProcessing: Boolean,
)
