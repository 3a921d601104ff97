/*
 * Names four profile screens as a closed set of destination values.
 */
package ai.zalberia.app.feature.profile.ui

internal enum class ProfileDestination {
    Main,
    StudioDetail,
    QuotaDetail,
    Privacy,
}
